/*
 * Feeds a list view with payment rows taken from a list the caller owns. Each row shows a status
 * sentence with the date, a status icon, a shortened description and the amount followed by "€".
 * getView reuses recycled rows and inflates a layout only when none is given.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Modelo.Pago;
import com.QuariMex.tokapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PagosListAdapter extends BaseAdapter {
    protected Activity activity;
    /**
     * Held by reference, so clear() empties the caller's list; the adapter does not notify
     * observers itself.
     */
    protected ArrayList<Pago> items;

    public PagosListAdapter(Activity activity, ArrayList<Pago> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable across changes to the list.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vista = convertView;
        String mensaje = "";
        Drawable icono = null;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vista = inf.inflate(R.layout.pago_en_lista, null);
        }

        Pago item = items.get(position);

        TextView textView = (TextView) vista.findViewById(R.id.pago_fecha);
        AppCompatImageView icon = (AppCompatImageView) vista.findViewById(R.id.icono_estado_pago);
        // Builds "dd/MM/yyyy-HH:mm" from the fields so the pattern below can parse it.
        String fecha_mostrar = addLeadingZeroIfNecessary(item.fecha.getDay()) + "/"+ addLeadingZeroIfNecessary(item.fecha.getMonth()) + "/" + item.fecha.getYear();
        String hora_mostrar = addLeadingZeroIfNecessary(item.fecha.getHour()) + ":" + addLeadingZeroIfNecessary(item.fecha.getMinute());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm", Locale.getDefault());
        // The built time is parsed as UTC and formatted again in the device zone. A 23:30 UTC time
        // in a zone one hour ahead therefore shows the next day's date.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = dateFormat.parse(fecha_mostrar+"-"+hora_mostrar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateFormat.setTimeZone(TimeZone.getDefault());
        // The split yields date and time; only the date part is shown.
        String[] dateConvert  = dateFormat.format(date).split("-");

        // Any other estado leaves the text as the recycled view held it and clears the icon
        // background with null.
        switch(item.estado){
            case 23:
                textView.setText("Recibido el " + dateConvert[0]);
                icono = getIcon(R.drawable.payment_pending_circle);
                break;
            case 24:
                textView.setText("Pagado el " + dateConvert[0]);
                icono = getIcon(R.drawable.payment_complete_circle);
                break;
            case 25:
                textView.setText("Rechazado el " + dateConvert[0]);
                icono = getIcon(R.drawable.payment_rejected_circle);
                break;
            default:
                break;
        }

        // Before API 16 only the deprecated setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < 16) {

            icon.setBackgroundDrawable(icono);

        } else {

            icon.setBackground(icono);

        }

        textView = (TextView) vista.findViewById(R.id.pago_descripcion);
        // Example: a 30-character description shows its first 25 characters followed by "... ".
        if(item.descripcion.length()>25) {
            textView.setText(item.descripcion.substring(0,25)+"... ");
        } else {
            textView.setText(item.descripcion);
        }

        textView = (TextView) vista.findViewById(R.id.pago_importe);
        mensaje = item.importe.toString() + "€";
        textView.setText(mensaje);

        return vista;
    }

    private String addLeadingZeroIfNecessary(int number) {
        // Example: 7 gives "07" and 12 stays "12"; the substring always keeps the whole string.
        String s = ""+number;
        String newString = s.substring(0,s.length()>1?s.length():1);
        return (newString.length()>1?newString:"0"+newString);
    }

    private Drawable getIcon(int idIcon) {

        return AppCompatResources.getDrawable(activity.getBaseContext(), idIcon);
    }
}

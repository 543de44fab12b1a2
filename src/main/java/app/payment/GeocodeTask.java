/*
 * doInBackground asks the platform Geocoder for at most one match of the address and turns its
 * latitude and longitude into a GeoPosicionModel. If that call throws an IOException, the remote
 * geo web service is asked instead, and any error from it is logged. onPostExecute then passes the
 * result, or null when nothing matched or both lookups failed, to the callback on the main thread.
 */
package app.payment;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a free-text address to coordinates off the main thread and hands a position, or null, to
 * the callback.
 */
public final class GeocodeTask extends AsyncTask {
    public final String address;
    public final IAction<GeoPosicionModel> callback;

    public GeocodeTask(String address, IAction<GeoPosicionModel> resultListener) {
        this.address = address;
        this.callback = resultListener;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        GeoPosicionModel position = null;
        try {
            // A maxResults of 1 asks for at most one match; a null or empty list leaves position
            // null.
            List<Address> addresses = new Geocoder(ApplicationService.context, Locale.getDefault()).getFromLocationName(this.address, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.size() > 0) {
                Address geocoderResult = addresses.get(0);
                position = new GeoPosicionModel(geocoderResult.getLatitude(), geocoderResult.getLongitude());
            }
        } catch (IOException iOException) {
            // Fall back to the remote service when the platform geocoder fails
            try {
                position = WebServiceServices.geoWeb().getLocationFromAddress(this.address);
            } catch (Exception e) {
                Services.logger().registrarExcepcion(e);
            }
        }
        return position;
    }

    @Override
    public final void onPostExecute(Object result) {
        GeoPosicionModel position = (GeoPosicionModel) result;
        // A null callback means the result is dropped.
        IAction<GeoPosicionModel> listener = this.callback;
        if (listener != null) {
            listener.Do(position);
        }
    }
}

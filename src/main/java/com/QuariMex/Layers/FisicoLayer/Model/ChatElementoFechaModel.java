/*
 * Chat list row that separates days, showing its date in the device's long date format. It binds
 * through a holder kept in the view's tag.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokapp.R;

import java.util.Date;

public class ChatElementoFechaModel implements IChatElementoModel{
	private Date _fecha;

	public ChatElementoFechaModel(Date fecha){
		_fecha=fecha;
	}
	
	@Override
	public void setView(View cellView,int contadorIteraciones) {
		// A tag from another row type is cleared so that a fresh HolderFecha is made.
		if(!(cellView.getTag() instanceof HolderFecha)){
			cellView.setTag(null);
		}
		
		HolderFecha holder = (HolderFecha) cellView.getTag();

		if (holder == null) {
			holder=new HolderFecha();
			holder.fecha = (TextView) cellView.findViewById(R.id.chatFecha);
			
			cellView.setTag(holder);
		}
		
		holder.fecha.setText(DateFormat.getLongDateFormat(ApplicationService.getAppContext()).format(_fecha));
	}

	public Date getFecha() {
		return _fecha;
	}

	@Override
	public int getLayout() {
		return R.layout.chat_fecha;
	}
	
	private class HolderFecha {
		TextView fecha;
	}
}

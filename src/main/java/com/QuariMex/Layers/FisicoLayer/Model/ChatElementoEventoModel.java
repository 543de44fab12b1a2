/*
 * Chat list row for an event message. It shows the message's moment, formatted as a date and a
 * time, followed by its text. The TextView is found once and kept in a Holder stored in the view's
 * tag.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokapp.R;

public class ChatElementoEventoModel implements IChatElementoModel{
	private MensajeChatModel _mensaje;
	
	public ChatElementoEventoModel(MensajeChatModel mensaje){
		_mensaje=mensaje;
	}

	public MensajeChatModel getMensaje() {
		return _mensaje;
	}
	
	@Override
	public void setView(View view,int contadorIteraciones) {
		// Drops a holder left by another row type so that the cast below cannot fail.
		if(!(view.getTag() instanceof Holder)){
			view.setTag(null);
		}
		
		Holder holder = (Holder) view.getTag();
		
		if (holder == null) {
			holder=new Holder();
			holder.texto = (TextView) view.findViewById(R.id.chatEventoTexto);
			
			view.setTag(holder);
		}

		// The date and time formats follow the device locale and its 12/24-hour setting; the text
		// comes after " - ".
		holder.texto.setText(DateFormat.getDateFormat(ApplicationService.getAppContext()).format(_mensaje.momento)+
				" "+DateFormat.getTimeFormat(ApplicationService.getAppContext()).format(_mensaje.momento)+" - "+_mensaje.mensaje);
	}

	@Override
	public int getLayout() {
		return R.layout.chat_evento;
	}
	
	private class Holder {
		TextView texto;
	}
}

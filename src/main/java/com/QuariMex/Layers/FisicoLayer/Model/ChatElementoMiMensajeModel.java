/*
 * Own-message row: it uses the mine layout and copies the delivered flag from the message at
 * construction.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.content.Context;

import com.QuariMex.tokapp.R;

public class ChatElementoMiMensajeModel extends ChatElementoMensajeModel{
	public long timeStamp; // No se setea en el constructor
	public boolean entregado;
	
	public ChatElementoMiMensajeModel(ChatMensajeModel mensaje,Context context){
		super(mensaje, context);
		// Copied once; later changes to the message's delivered flag do not update this row.
		entregado = mensaje.entregado;
	}

	@Override
	public int getLayout() {
		return R.layout.chat_mi_mensaje;
	}
}

/*
 * Unread-messages marker row with a fixed layout and nothing to bind.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.view.View;

import com.QuariMex.tokapp.R;

public class ChatElementoNoLeidosModel implements IChatElementoModel{
	public ChatElementoNoLeidosModel(){
	}
	
	@Override
	public int getLayout() {
		return R.layout.chat_noleidos;
	}

	@Override
	public void setView(View view, int contadorIteraciones) {
		
	}
	
}

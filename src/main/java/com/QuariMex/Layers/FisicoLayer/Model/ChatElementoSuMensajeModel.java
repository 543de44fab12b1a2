/*
 * Message row for messages from others; only the layout differs from the base class.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.content.Context;

import com.QuariMex.tokapp.R;

public class ChatElementoSuMensajeModel extends ChatElementoMensajeModel {
  public ChatElementoSuMensajeModel(ChatMensajeModel mensaje, Context context) {
    super(mensaje, context);
  }

  @Override
  public int getLayout() {
    return R.layout.chat_su_mensaje;
  }
}

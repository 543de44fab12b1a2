/*
 * Chat list row with a fixed layout and no data, so setView has nothing to bind.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.view.View;

import com.QuariMex.tokapp.R;

public class ChatElementoEscribiendo implements IChatElementoModel {
  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel#setView(android.view.View, int)
   */
  @Override
  public void setView(View view, int contadorIteraciones) {
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel#getLayout()
   */
  @Override
  public int getLayout() {
    return R.layout.chat_escribiendo;
  }
}

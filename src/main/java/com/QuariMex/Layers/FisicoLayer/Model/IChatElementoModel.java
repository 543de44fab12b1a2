/*
 * Contract for a chat list row: it names its layout and binds its data onto an inflated view.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.view.View;

public interface IChatElementoModel {
  public void setView(View cellView, int contadorIteraciones);
  public int getLayout();
}

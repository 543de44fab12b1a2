/*
 * Chat list row that shows a single button; a click runs the IAction given at construction,
 * passing null. The button is found once and kept in a Holder stored in the view's tag.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import android.view.View;
import android.widget.Button;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.tokapp.R;

public class ChatElementoBotonAnterioresModel implements IChatElementoModel {
  private IAction<Void> _delegado;

  public ChatElementoBotonAnterioresModel(IAction<Void> delegado) {
    _delegado = delegado;
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel#setView(android.view.View, int)
   */
  @Override
  public void setView(View view, int contadorIteraciones) {
    // A recycled view may carry another row type's holder in its tag. Clearing it stops the cast
    // below from failing and forces a new Holder.
    if(!(view.getTag() instanceof Holder)){
      view.setTag(null);
    }
    
    Holder holder = (Holder) view.getTag();

    if (holder == null) {
      holder = new Holder();
      holder.boton = (Button) view.findViewById(R.id.chatAnteriores);
      view.setTag(holder);
    }

    // Attached on every bind, so a recycled view calls the _delegado of the model bound to it.
    holder.boton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // A null delegate makes the button do nothing.
        if (_delegado != null) {
          _delegado.Do(null);
        }
      }
    });
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel#getLayout()
   */
  @Override
  public int getLayout() {
    return R.layout.chat_anteriores;
  }

  private class Holder {
    Button boton;
  }
}

/*
 * Callback for a tapped list row, given the row's View and its position.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.view.View;

public interface RecyclerViewClickListener {

	public void recyclerViewListClicked(View v, int position);

}

/*
 * Each time the card list changes as a whole, the observer finds the selected card's index with
 * indexOf, which compares by equals, and highlights that position.
 */
package ui;

import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.pulpiandroid.HistoricoPagos;

import app.payment.CardListAdapter;

/**
 * Highlights the payment history's selected card again after the card list changes.
 */
public final class CardListObserver extends RecyclerView.AdapterDataObserver {
	public final HistoricoPagos activity;

	public CardListObserver(HistoricoPagos activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged() {
		CardListAdapter adapter = (CardListAdapter) activity.cardsRecycler.getAdapter();
		int position = adapter.cards.indexOf(activity.selectedCard);
		// The result is -1 when the selected card, or null when none is selected, is not in the
		// list; nothing is highlighted then.
		if (position != -1) {
			adapter.highlightCard(position);
		}
	}
}

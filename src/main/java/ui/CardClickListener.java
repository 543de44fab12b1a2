package ui;

import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.pulpiandroid.HistoricoPagos;

import app.payment.CardListAdapter;
import listeners.ItemSelectionListener;

/**
 * Card tap in the payment history: selects the card and shows only its payments, or, tapped again,
 * deselects it and shows all payments.
 */
public final class CardClickListener implements ItemSelectionListener {
	public final HistoricoPagos activity;
	public final CardListAdapter adapter;

	public CardClickListener(HistoricoPagos activity, CardListAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void onCardSelected(int position) {
		TarjetaCredito card = adapter.cards.get(position);
		for (int i = 0; i < adapter.cards.size(); i++) {
			adapter.resetBackground(i);
		}
		if (activity.selectedCard == card) {
			activity.selectedCard = null;
		} else {
			activity.selectedCard = card;
			adapter.highlightCard(position);
		}
		// Until the payments have arrived there is nothing to filter.
		if (activity.paymentsList != null) {
			HistoricoPagos.filterPaymentsByCard(activity, activity.selectedCard);
		}
	}
}

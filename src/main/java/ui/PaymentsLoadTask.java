package ui;

import android.os.Handler;
import android.view.View;

import com.QuariMex.Layers.DominioLayer.Modelo.Pago;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.pulpiandroid.HistoricoPagos;
import com.QuariMex.tokappschool.R;

import java.util.ArrayList;

/**
 * Loads the user's payments from the server off the main thread, then on the handler's thread
 * hides the loading view and shows them filtered by the selected card (all when none is).
 */
public final class PaymentsLoadTask implements Runnable {
	public final HistoricoPagos activity;
	public final Handler handler;

	public PaymentsLoadTask(HistoricoPagos activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		final ArrayList<Pago> pagos = WebServiceServices.Web().getPaymentsByUser();
		handler.post(new Runnable() {
			@Override
			public void run() {
				HistoricoPagos.allPayments = pagos;
				activity.paymentsList = activity.findViewById(R.id.listaPagos);
				activity.loadingLayout.setVisibility(View.GONE);
				HistoricoPagos.filterPaymentsByCard(activity, activity.selectedCard);
			}
		});
	}
}

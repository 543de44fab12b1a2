/*
 * A click logs an analytics event and asks Utilidades for the centre's URL through a callback.
 * When the URL arrives, openHelp is called through runOnUiThread, so it runs on the UI thread
 * whichever thread delivers the answer.
 */
package ui;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "Actividades" button of the home menu: opens the web page of the user's centre.
 */
public class ActivitiesClickListener implements View.OnClickListener {
	public final InicioActivity activity;
	private final String evento;

	public ActivitiesClickListener(InicioActivity activity) {
		this(activity, "menu_activities");
	}

	/**
	 * Subclasses can log their own event name through this constructor; the public one uses
	 * "menu_activities".
	 */
	protected ActivitiesClickListener(InicioActivity activity, String evento) {
		this.activity = activity;
		this.evento = evento;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent(evento, null);
		Services.Utilidades().getUrlCentro(new IAction<String>() {
			@Override
			public void Do(final String url) {
				// A null or empty URL opens nothing, and the user is not told.
				if (url == null || url.equals(""))
					return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.openHelp(url);
					}
				});
			}
		});
	}
}

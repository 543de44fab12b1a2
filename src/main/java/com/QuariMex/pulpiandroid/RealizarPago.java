/*
 * Shows a payment amount with the stored cards for the current provider's gateway and lets the
 * user pay with one after a PIN check. onCreate reads the amount and operation from the intent
 * extras and loads the cards from the local database. It drops incomplete cards, appends a blank
 * entry, moves the default card to the front and selects it. The pay button compares the typed PIN
 * with the stored one and starts ProcessPaymentTask. That task asks the web service for a payment
 * URL and loads it into the static webView, or sets result 23 and shows an error. Static fields
 * (provider, webView, pd, fromPending) carry state between the activity, the static task and later
 * launches.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IPreferencesService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.Layers.TransversalLayer.Log.Contrato.ILoggerService;
import com.QuariMex.tokappschool.R;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.analytics.FirebaseAnalytics;
import model.ProviderInfo;
import app.payment.CardListAdapter;
import core.AppSession;
import ui.BaseActivity;
import ui.FinishOnClickListener;
import ui.PaymentWebViewClient;

public class RealizarPago extends BaseActivity {
	public static boolean hayTarjetas;

	public final RealizarPago	activity			= this;
	public String amount = "";
	public String operation = "";
	public CardListAdapter	cardAdapter;
	/**
	 * Static so the static ProcessPaymentTask can read provider.gateway. It is refreshed from
	 * AppSession only when fromPending is false.
	 */
	public static ProviderInfo	provider;
	public FirebaseAnalytics					analytics;
	/**
	 * Written here and by CardSelectionListener on each tap, and read by the pay button's PIN
	 * check. It is null after a tap that deselects the current card.
	 */
	public TarjetaCredito selectedCard;

	/**
	 * Raw list of TarjetaCredito. After onCreate its last entry is always a default-constructed
	 * card, and the adapter holds this same list.
	 */
	public ArrayList	cards;

	/**
	 * Static so that ProcessPaymentTask, a static nested class, can load the payment URL into it.
	 */
	public static WebView webView;
	/**
	 * Replaced with a new dialog each time a ProcessPaymentTask is constructed, and shown and
	 * dismissed by that task.
	 */
	public static ProgressDialog pd;
	/**
	 * When true, onCreate keeps the existing provider, takes the operation from the "operacion"
	 * extra and reads no message id.
	 */
	public static boolean fromPending = false;
	public int messageId;

	public TextView amountText;

	public RealizarPago() {
		super();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode. A child returning 24 passes on this
		// activity's messageId, 25 passes on AppSession.messageId, and either closes this screen,
		// while any other code leaves it open.
		switch(resultCode) {
			case 24:
				Intent service = new Intent();
				service.putExtra("messageId", messageId);
				setResult(24, service);
				finish();
				break;
			case 25:
				Intent d = new Intent();
				d.putExtra("messageId", AppSession.messageId);
				setResult(25, d);
				finish();
				break;

			default:
				break;
		}

	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // The count comes from the database, not from cards, which also holds the appended blank
	    // entry.
	    int n = LocalStorageServices.DatabaseService().numeroTarjetasGuardadas();
	    // All stored cards are deleted only when exactly one is stored and the first list entry is
	    // a stored card with neither holder nor masked number.
	    if(n == 1){
	    	TarjetaCredito ct = (TarjetaCredito) cards.get(0);
	        if(!ct.esTarjetaNueva() && ct.getDescripcion() == null && ct.getDigitos() == null){
	            try{
	            	LocalStorageServices.DatabaseService().eliminarTodasTarjetas();
	            }catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSupportActionBar().hide();
		setContentView(R.layout.realizar_pago);

				analytics = FirebaseAnalytics.getInstance(this);
		if (!fromPending) {
			provider = AppSession.provider;
		}
		amountText = (TextView) findViewById(R.id.textoImporte);

		TextView tv;

		if (!fromPending) {
			final AppSession.Banner banner = AppSession.banner;
			if(banner != null){
				tv = banner.actionButton;
				if (tv != null) {
					tv.setEnabled(true);
					tv.setText(R.string.managePayment);
					banner.detailView.setVisibility(View.GONE);
				}
			}
		}

		webView = (WebView) findViewById(R.id.wvConfirmar);

		Bundle extras = getIntent().getExtras();

		// Defaults for when there are no extras. A missing "importe" extra makes amount null,
		// which sends the flow to the error dialog below.
		messageId = 0;
		amount = "";
		if (extras != null) {
			amount = extras.getString("importe");
			if (fromPending) {
				operation = extras.getString("operacion");
			} else {
				if (RealizarPago.provider != null) {
					operation = RealizarPago.provider.operationId;
				}
				messageId = extras.getInt("mensaje_id");
			}
		}

		if ((amount != null) && (RealizarPago.provider != null)) {

			LinearLayout ly = (LinearLayout) findViewById(R.id.lyAvisoLegal);

			// The legal notice is hidden only for the fiservmx gateway; the comparison ignores
			// case.
			if (RealizarPago.provider.gateway != null && RealizarPago.provider.gateway.equalsIgnoreCase("fiservmx")) {
				ly.setVisibility(View.GONE);

			} else {
				ly.setVisibility(View.VISIBLE);
			}

			// Only a bare number gets a euro sign: "12,50" is shown as "12,50€", while "$10" or
			// "10€" is shown unchanged.
			if (amount.contains("€") || amount.contains("$")) {
				this.amountText.setText(amount);
			} else {
				this.amountText.setText(amount + "€");
			}

			cards = new ArrayList();

			cards = LocalStorageServices.DatabaseService().getTarjetasCredito(provider.gateway);

			if(cards.size() >= 1){
				for (int i = 0; i < cards.size(); i++) {
					TarjetaCredito ct1 = (TarjetaCredito) cards.get(i);
					// Cards with neither masked number nor holder, or whose token is null or the
					// text "null", are removed from the database and from the list.
					if((ct1.getDigitos() == null && ct1.getDescripcion() == null)
						|| (ct1.getToken() == null || ct1.getToken().equalsIgnoreCase("null"))) {

						try{
							LocalStorageServices.DatabaseService().eliminarTarjeta(ct1.getId());
						}catch (Exception e) {
							e.printStackTrace();
						}
						// The post-decrement keeps i on the slot that the next card shifts into.
						// In [A, B, C], removing B at 1 leaves i at 1 for the next pass, which
						// checks C.
						cards.remove(i--);
					}
				}
			}

			// Appended after the cleanup, so the list always has at least one entry and
			// cardList.get(0) below is valid even with no stored cards.
			cards.add(new TarjetaCredito());

			RecyclerView recyclerView = (RecyclerView) findViewById(R.id.realizar_pago_tarjetero);

			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(RealizarPago.this, LinearLayoutManager.HORIZONTAL, false);
			recyclerView.setLayoutManager(layoutManager);

			ArrayList cardList = cards;

			// Move the selected card to the first position, or mark the first one as selected
			int i = -1;
			for(int j=0;j<cardList.size();j++) {
				TarjetaCredito card = (TarjetaCredito) cardList.get(j);
				if (card.isDefault())
					i = j;
			}
			// The loop keeps the last default it finds. For [A, B, C] with C marked default, i is
			// 2 and the list becomes [C, B, A]. With no default, the first entry is marked and
			// saved as the default, and that may be the blank card.
			if (i != -1){
				TarjetaCredito cardToSwap = (TarjetaCredito) cardList.get(0);
				cardList.set(0, (TarjetaCredito) cardList.get(i));
				cardList.set(i, cardToSwap);
			}else{
				TarjetaCredito cardToSwap = (TarjetaCredito) cardList.get(0);
				cardToSwap.markAsDefault(true);
				LocalStorageServices.DatabaseService().cambiarTarjetaPorDefecto(cardToSwap.getId());
			}

			// Preselecting the first card lets the pay button work without a tap on the list.
			selectedCard = (TarjetaCredito) cardList.get(0);

			cardAdapter = new CardListAdapter(RealizarPago.this, cardList);
			// listener is a static field on CardListAdapter, so each creation of this activity
			// replaces the previous one.
			CardListAdapter.listener = new CardSelectionListener(RealizarPago.this);
			recyclerView.setAdapter(cardAdapter);

			// Both observers repeat the same loop. This one runs after adapter data changes, and
			// the layout listener runs after every layout pass, since it is never removed.
			// Together they reapply the highlight to each card marked default once its views
			// exist.
			cardAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					CardListAdapter adapter = cardAdapter;
					for (int position = 0; position < adapter.cards.size(); position++) {
						if (adapter.cards.get(position).isDefault()) {
							adapter.highlightCard(position);
						}
					}
				}
			});

			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					CardListAdapter adapter = cardAdapter;
					for (int position = 0; position < adapter.cards.size(); position++) {
						if (adapter.cards.get(position).isDefault()) {
							adapter.highlightCard(position);
						}
					}
				}
			});

			Button botonPin = (Button) findViewById(R.id.botonMostrarPIN);
			botonPin.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					analytics.logEvent("sett_pay_card", null);
					// The database is read again here, not the list on screen.
					List cards = LocalStorageServices.DatabaseService().getTarjetasCredito(RealizarPago.provider.gateway);

					// With no stored cards, the help screen for the provider code opens and this
					// activity finishes. The provider code comes from provider when fromPending is
					// set and from AppSession otherwise.
					if (cards.size() == 0) {
						Intent i;
						i = new Intent();
						if (RealizarPago.fromPending) {
							Ayuda.openForProvider(activity, RealizarPago.provider.providerCode);
						} else {
							Ayuda.openForProvider(activity, AppSession.providerCode);
						}
						finish();
					} else {
						final Dialog dialogoPin = new Dialog(activity);
						// selectedCard is null after a deselecting tap, and then the no-card alert
						// is shown instead of the PIN dialog.
						if(selectedCard != null) {
							dialogoPin.setContentView(R.layout.ventana_pin);
							dialogoPin.setTitle(getResources().getString(R.string.seguridadSolicitarPin));
							final EditText pin = dialogoPin.findViewById(R.id.textPin);
							EditText pinConfirm = dialogoPin.findViewById(R.id.textPinConfirm);
							pinConfirm.setVisibility(View.GONE);

							Button boton = dialogoPin.findViewById(R.id.botonDialogoComprobarPin);
							Button botonC = dialogoPin.findViewById(R.id.botonDialogoCancelar);
							TextView olvidePin = dialogoPin.findViewById(R.id.botonDialogoOlvidePIN);
							final TextView textoError = dialogoPin.findViewById(R.id.textoErrorPin);

							boton.setOnClickListener(new Button.OnClickListener() {

								public void onClick(View v) {
									try {
										IPreferencesService appPreferencias = Services.preferences();
										String pinAlmacenado = appPreferencias.getCodigoPago();
										// An exact string match against the PIN kept in
										// preferences. A mismatch shows the error text and clears
										// the field, and any exception is caught with nothing
										// shown.
										if (pinAlmacenado.equals(pin.getText().toString())) {
											dialogoPin.dismiss();
											// abanca, fiservmx and no gateway get the profile id as
											// the third value. Other gateways get the card's reference.
											if (provider.gateway == null || provider.gateway.equalsIgnoreCase("abanca") || provider.gateway.equalsIgnoreCase("fiservmx")) {
												new ProcessPaymentTask(operation, selectedCard.getToken(), String.valueOf(Services.registro().getPerfil().id), activity, activity).execute();
											} else {
												new ProcessPaymentTask(operation, selectedCard.getToken(), selectedCard.getGatewayId(), activity, activity).execute();
											}
										} else {
											textoError.setVisibility(View.VISIBLE);
											pin.setText("");
										}
									} catch (Exception e) {

									}
								}
							});
							olvidePin.setOnClickListener(new Button.OnClickListener() {

								public void onClick(View v) {
									// Cancels the PIN dialog and asks for confirmation. "Si"
									// deletes every stored card, sets the stored PIN to an empty
									// string and relaunches this activity with the same amount and
									// operation.
									dialogoPin.cancel();
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);

									alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
									String e = getResources().getString(R.string.forgoPINCode);
									alertDialogBuilder.setTitle(e);
									e = getResources().getString(R.string.textoConfirmacionOlvideMiPin);
									alertDialogBuilder.setMessage(e);

									AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											try {
												LocalStorageServices.DatabaseService().eliminarTodasTarjetas();
												IPreferencesService appPreferencias = Services.preferences();
												String pinAlmacenado = "";
												appPreferencias.setCodigoPago(pinAlmacenado);
												Intent i;
												finish();
												// The new launch reads the "operacion" extra only if
												// the static fromPending is still true; otherwise it
												// takes the operation from provider again.
												i = new Intent(RealizarPago.this, RealizarPago.class);
												Bundle b = new Bundle();
												b.putString("importe", amount);
												b.putString("operacion", operation);
												i.putExtras(b);
												startActivity(i);

											} catch (Exception ex) {
												// Shown if deleting the cards, clearing the PIN or
												// relaunching throws.
												AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);
												alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
												String w = getResources().getString(R.string.tituloDialogoError);
												alertDialog.setTitle(w);
												w = getResources().getString(R.string.olvideMiPinError);
												alertDialog.setMessage(w);
												
												alertDialog.setPositiveButton(getResources().getString(R.string.aceptar), null);

												alertDialog.show();

											}
										}

									};

									alertDialogBuilder.setPositiveButton("Si", listener);


									ReshowDialogListener noClickListener = new ReshowDialogListener(dialogoPin);
									alertDialogBuilder.setNegativeButton("No", noClickListener);

									alertDialogBuilder.show();

								}
							});

							// Closes the PIN dialog without any other change.
							botonC.setOnClickListener(new DialogCancelClickListener(dialogoPin));
							dialogoPin.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// Muestra el teclado al abrir el diálogo
							dialogoPin.show();
							pin.requestFocus();// pin es el nombre del EditText

						}else{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);
							alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							String w = getResources().getString(R.string.tituloErrorTarjetaNoSeleccionada);
							alertDialogBuilder.setTitle(w);
							w = getResources().getString(R.string.errorTarjetaNoSeleccionada);
							alertDialogBuilder.setMessage(w);

							alertDialogBuilder.setPositiveButton(getResources().getString(R.string.aceptar), null);

							alertDialogBuilder.show();
						}
					}
				}
			});

			Button botonRechazar = (Button) findViewById(R.id.botonRechazarPago);
			botonRechazar.setOnClickListener(new RejectPaymentListener());
		} else {
			// Reached when amount or provider is null. The dialog cannot be dismissed by back or
			// outside taps, and its OK button finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);
			String e = getResources().getString(R.string.tituloError);
			builder.setTitle(e);
			e = getResources().getString(R.string.sinDatosOperacion);
			builder.setMessage(e);
			builder.setCancelable(false);
			
			builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();

				}
			});
			
			builder.show();
		}
	}

	/**
	 * Opens PagoRechazado with request code 25, passing the message id and operation, and the
	 * result code it returns is handled in onActivityResult. If starting it throws, nothing is
	 * shown and this screen stays open.
	 */
	public final class RejectPaymentListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Services.logger().getClass();
			Context context = ApplicationService.context;

			try {
				Intent intent = new Intent(activity, PagoRechazado.class).putExtra("mensaje_id", messageId).putExtra("operacion", operation);
				activity.startActivityForResult(intent, 25);
				return;
			}
			catch (Exception exception) {
				ILoggerService reporter = Services.logger();
				exception.getMessage();

				reporter.getClass();
				context = ApplicationService.context;

				return;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Flow: the constructor creates pd, onPreExecute shows it, doInBackground fetches the payment
	 * URL into redirectUrl, and onPostExecute either loads that URL into webView or reports
	 * failure. Results travel through the redirectUrl field; the String returned by doInBackground
	 * is always null. The third value is either the profile id or the card's gateway id, depending
	 * on the gateway, as chosen by the caller.
	 */
	public static final class ProcessPaymentTask extends AsyncTask<String, Void, String>{
		public String operation;
		public String cardToken;
		public String secondaryValue;
		public Context context;
		public Activity activity;
		public String redirectUrl;
		public ProcessPaymentTask(String _operation, String _cardToken, String _secondaryValue, RealizarPago context, RealizarPago activity) {
			operation = _operation;
			cardToken = _cardToken;
			secondaryValue = _secondaryValue;
			this.context = context;
			this.activity = activity;
			pd = new ProgressDialog(context);
		}

		@Override
		public String doInBackground(String... params) {
			try {
				// Any exception is only printed and leaves redirectUrl null, which sends
				// onPostExecute to the error path.
				redirectUrl = WebServiceServices.Web().requestPaymentUrl(operation, cardToken, secondaryValue, provider.gateway);
			}catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			// Only a URL for paycomet, abanca, fiservmx or no gateway continues to the web view. A
			// failed request or any other gateway ends in result 23 and the error dialog.
			if(redirectUrl != null && (provider.gateway == null || provider.gateway.equalsIgnoreCase("paycomet") || provider.gateway.equalsIgnoreCase("abanca") || provider.gateway.equalsIgnoreCase("fiservmx"))){
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				webView.setVisibility(View.VISIBLE);
				String url = redirectUrl;

				// JavaScript and automatic window opening are enabled for the page loaded from the
				// returned URL.
				webView.setWebViewClient(new PaymentWebViewClient(activity));

				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				if(url != null) {
					webView.loadUrl(url);
				}
			}else{
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// Result 23 carries AppSession.messageId, not the activity's own messageId.
				Intent d = new Intent();
				d.putExtra("messageId", AppSession.messageId);
				activity.setResult(23,d); // Note: setResult() doesn't trigger onActivityResult()

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.AppThemeDialogs);

				String e = context.getResources().getString(R.string.tituloError);
				builder.setTitle(e);
				e = context.getResources().getString(R.string.errorAlCompletarPago);
				builder.setMessage(e);
				builder.setCancelable(false);
				// OK is handled by FinishOnClickListener, which is given the activity. The dialog
				// cannot be cancelled, so OK is the only way out.
				builder.setPositiveButton(context.getResources().getString(R.string.aceptar), new FinishOnClickListener(activity));
				builder.show();

			}

		}

		@Override
		public void onPreExecute() {
			// Not cancelable, so the progress dialog stays until onPostExecute dismisses it on
			// either path.
			pd.setMessage("Realizando pago...");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}
	}
}

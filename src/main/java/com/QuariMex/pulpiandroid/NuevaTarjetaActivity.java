/*
 * This activity either stores a newly tokenized card after a payment or edits the description,
 * bank name and default flag of a stored card. In add mode, onCreate runs VerifyPaymentTask and
 * waits for it, so the static token it writes is ready before onCreate checks that token against
 * the stored cards. If the token is new, onCreate builds a TarjetaCredito and saves it at once
 * with generated names. In edit mode, onCreate reads the row from the "tarjetas" table and fills
 * the form. The accept menu item then saves through saveCard or updates that row directly. onStart
 * asks for a first payment PIN when none is stored.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.Layers.FisicoLayer.WebService.Contrato.IWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Exception.WebServiceException;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import core.AppSession;
import model.ProviderInfo;
import ui.BaseActivity;
import ui.ChangePinListener;

public class NuevaTarjetaActivity extends BaseActivity {
	
	/**
	 * Set only for gateway null, "abanca" or "fiservmx", from the last four characters of the
	 * token; otherwise it stays null.
	 */
	public String lastFourDigits;
	public ProviderInfo provider;
	/**
	 * Raw list of TarjetaCredito read from local storage, used only for the duplicate-token check
	 * in onCreate.
	 */
	public ArrayList cards;
	/**
	 * Built in onCreate in add mode; saveCard replaces it with the object returned by storage, and
	 * that object's id is the one used to set the default card.
	 */
	public TarjetaCredito card;
	
	/**
	 * Read from the "mensaje_id" extra unless the flow comes from a pending payment, where it
	 * stays 0; it is sent back in the result intent under "messageId".
	 */
	public int messageId = 0;
	/**
	 * Rowid of the card being edited, taken from the "tarjetaid" extra and used both to load and
	 * to update the row.
	 */
	public int cardId;
	
	/**
	 * Static because the background task writes it and onCreate reads it after waiting on that
	 * task.
	 */
	public static String token;
	/**
	 * When true, onCreate takes the edit branch and onStart skips the PIN prompt; being static, it
	 * persists across instances until it is cleared on back press or after an edit is saved.
	 */
	public static Boolean editing = false;
	/**
	 * When false, saving an edit also opens HistoricoPagos; it is reset to false after every edit
	 * save.
	 */
	public static Boolean returnToHistory = false;
	
	/**
	 * Set when the verified token matches a stored card; the card is then neither built nor
	 * auto-saved.
	 */
	public Boolean duplicateCard = false; 
	
	/**
	 * Método que se encarga de guardar la tarjeta.
	 */
	public final void saveCard() {
		// Form text overwrites the card's description and bank only when both fields hold
		// non-blank text; otherwise the card keeps the names it already had, such as the generated
		// ones from onCreate.
		String textoDescripcion = ((EditText) findViewById(R.id.textoDescripcionTarjeta)).getText().toString();
		String textoBanco = ((EditText) findViewById(R.id.textoBanco)).getText().toString();
		if (textoDescripcion != null && !textoDescripcion.trim().isEmpty() && textoBanco != null && !textoBanco.trim().isEmpty()) {
			card.setDescripcion(textoDescripcion);
			card.setNombreBanco(textoBanco);
		}
		// The stored result replaces the field, so the id passed to cambiarTarjetaPorDefecto below
		// comes from storage.
		card = LocalStorageServices.DatabaseService().guardarTarjetaCredito(card);
		Switch interruptor = findViewById(R.id.switchPredeterminada);
		if(interruptor.isChecked()) {
			LocalStorageServices.DatabaseService().cambiarTarjetaPorDefecto(card.getId());
		}		
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// Clearing the static flag makes the next opening of this screen start in add mode.
		editing = false;
	}
	
	@Override
	public final void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.nueva_tarjeta_activity);
        
		//Toma los datos del pago pendiente o los del proveedor seleccionado en la sesión.
        if( RealizarPago.fromPending ){
        	provider = RealizarPago.provider;
    	}else {
    		provider = AppSession.provider;
    	}
        
        Drawable infoIcon = AppCompatResources.getDrawable(this, R.drawable.ic_info_white);
        Drawable cardIcon = AppCompatResources.getDrawable(this, R.drawable.ic_credit_card_orange_icon);
        Drawable accountIcon = AppCompatResources.getDrawable(this, R.drawable.ic_account_balance);
        Drawable tickIcon = AppCompatResources.getDrawable(this, R.drawable.ic_tick_green);
        
        TextView textoInfo = findViewById(R.id.textoInfo);
        TextView textoCompletado = findViewById(R.id.textoCompletado);        
        EditText textoDescripcion = findViewById(R.id.textoDescripcionTarjeta);
        EditText textoBanco = findViewById(R.id.textoBanco);

        Button cambiarPin = findViewById(R.id.cambiarPin);
        
        textoInfo.setCompoundDrawablesWithIntrinsicBounds(infoIcon, null, null, null);
        textoDescripcion.setCompoundDrawablesWithIntrinsicBounds(cardIcon, null, null, null);
        textoBanco.setCompoundDrawablesWithIntrinsicBounds(accountIcon, null, null, null);
        textoCompletado.setCompoundDrawablesWithIntrinsicBounds(tickIcon, null, null, null);

        // The relative variant places the same icons on the start side, so they follow the layout
        // direction.
        textoInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, null, null, null);
        textoDescripcion.setCompoundDrawablesRelativeWithIntrinsicBounds(cardIcon, null, null, null);
        textoBanco.setCompoundDrawablesRelativeWithIntrinsicBounds(accountIcon, null, null, null);
        textoCompletado.setCompoundDrawablesRelativeWithIntrinsicBounds(tickIcon, null, null, null);

		Bundle extras = getIntent().getExtras();
		// Add mode needs both extras and editing == false; it hides the PIN button and shows the
		// completion text.
		if(extras != null && !editing){
			cambiarPin.setVisibility(View.GONE);
			textoCompletado.setVisibility(View.VISIBLE);

			if(!RealizarPago.fromPending ){
				messageId = extras.getInt("mensaje_id");
			}
			
			//Obtiene el token y demás datos de la tarjeta tokenizada.
			token = null;
			try {
				// get() blocks the UI thread until the task ends, so the token is in place before
				// the checks below. Exceptions are only printed, and token then stays null.
				new NuevaTarjetaActivity.VerifyPaymentTask(this, provider.operationId).execute().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Without a verified token no card is built or stored, and the screen closes.
			if(token == null || token.isEmpty() || token.equalsIgnoreCase("null")) {
				finish();
				return;
			}
			
			// For these gateways the digits shown to the user are the token's tail: a token ending
			// in "1234" gives lastFourDigits "1234".
			if( provider.gateway == null || provider.gateway.equalsIgnoreCase("abanca") || provider.gateway.equalsIgnoreCase("fiservmx") )  {
				//Verifica si hubo un token y obtiene los 4 ultimos digitos de la tarjeta.
				if(token != null && !token.isEmpty() && !token.equalsIgnoreCase("null"))
					lastFourDigits = token.substring(token.length() - 4);
			}

			//Obtiene la lista de las tarjetas existentes del usuario y las guarda en cards.
			cards = LocalStorageServices.DatabaseService().getTarjetasCredito();
			//Verifica si existe la tarjeta consultando la base de datos de las tarjetas existentes del usuario contra el token.
			for(int i = 0; i < cards.size(); i ++) {
				TarjetaCredito c = (TarjetaCredito) cards.get(i);
				
				if(token != null && token.equalsIgnoreCase(c.getToken())){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					duplicateCard = true;
					alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.tituloAlertaRepeticionTarjeta)
					.setMessage(R.string.descripcionAlertaRepeticionTarjeta)
					.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("messageId", messageId);
							setResult(24, returnIntent);
							if( RealizarPago.fromPending ){
								HistoricoPagos.restartPending = true;
				        	}
							finish();
							}
					})
					.show();
				}
			}
			
			// The first constructor gets the description "Tarjeta terminada en " plus the digits;
			// other gateways use the gatewayUserId that VerifyPaymentTask saved in shared
			// preferences, or "" if none was stored.
			if(!duplicateCard){
				if(provider.gateway == null || provider.gateway.equalsIgnoreCase("abanca") || provider.gateway.equalsIgnoreCase("fiservmx")) {
					card = new TarjetaCredito(("Tarjeta terminada en " + lastFourDigits), null, token, lastFourDigits, provider.gateway);
				}else {
					String gatewayUserId = ApplicationService.context.getSharedPreferences(Services.preferences().getPreferencesName(), 0).getString("gatewayUserId", "");
					card = new TarjetaCredito(token, provider.gateway, gatewayUserId);
				}
			}
		} else {
			cardId = extras.getInt("tarjetaid");
			SQLiteOpenHelper dbHelper = LocalStorageServices.DatabaseService();
			int id = this.cardId;
			SQLiteDatabase db = null;
			TarjetaCredito storedCard = null;
			// Locks on the shared helper, the same lock the edit update in onOptionsItemSelected
			// takes, so this read and that write do not overlap.
			synchronized (dbHelper) {
				try {
					db = dbHelper.getReadableDatabase();
					Cursor cursor = db.query("tarjetas",
							new String[] {"rowid", "descripcion", "token", "digitos", "predeterminada", "banco", "provider", "gatewayId"},
							"rowid = ?", new String[] {"" + id}, null, null, null);
					// A rowid query returns at most one row; a provider other than "abanca" or
					// "fiservmx" selects the constructor that also takes gatewayId, while a null
					// provider selects the shorter one.
					if (cursor.moveToFirst()) {
						do {
							int rowId = cursor.getInt(0);
							String descripcion = cursor.getString(1);
							String tokenTarjeta = cursor.getString(2);
							String digitos = cursor.getString(3);
							boolean predeterminada = cursor.getInt(4) == 1;
							String banco = cursor.getString(5);
							String proveedor = cursor.getString(6);
							String gatewayId = cursor.getString(7);
							if (proveedor != null && !proveedor.equalsIgnoreCase("abanca") && !proveedor.equalsIgnoreCase("fiservmx")) {
								storedCard = new TarjetaCredito(rowId, descripcion, banco, tokenTarjeta, digitos, proveedor, gatewayId, predeterminada);
							} else {
								storedCard = new TarjetaCredito(rowId, descripcion, banco, tokenTarjeta, digitos, proveedor, predeterminada);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
					db.close();
				} catch (Exception e) {
					// On any failure the database is closed and the exception is logged;
					// storedCard then stays null.
					if (db != null)
						db.close();
					Services.logger().registrarExcepcion(e);
				}
			}
			textoBanco.setText(storedCard.getNombreBanco());
			// Select-all on focus lets typing replace the stored text instead of appending to it.
			textoBanco.setSelectAllOnFocus(true);
			textoDescripcion.setText(storedCard.getDescripcion());
			textoDescripcion.setSelectAllOnFocus(true);
			((Switch) findViewById(R.id.switchPredeterminada)).setChecked(storedCard.isDefault());
			
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle("Editar Tarjeta");
			}
			
			textoCompletado.setVisibility(View.GONE);
			cambiarPin.setVisibility(View.VISIBLE);			

			cambiarPin.setOnClickListener(new View.OnClickListener() {
				
				/**
				 * Muestra un diálogo para cambiar el PIN.
				 */
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(NuevaTarjetaActivity.this, R.style.AppThemeCustomDialogs);
					dialog.setContentView(R.layout.dialog_cambio_pin);
					dialog.setTitle(R.string.changePIN);

					final android.widget.Button aceptar = dialog.findViewById(R.id.botonDialogoAceptar);
					android.widget.Button cancel = dialog.findViewById(R.id.botonDialogoCancelar);
					final EditText tOldPin =  dialog.findViewById(R.id.textoViejoPin);
					final EditText tNewPin =  dialog.findViewById(R.id.textoNuevoPin);
					final EditText tConfirmPin = dialog.findViewById(R.id.textoConfirmaPin);
					final TextView tvOldPin = dialog.findViewById(R.id.textoErrorViejoPin);
					final TextView tvNewPin = dialog.findViewById(R.id.textoErrorNuevoPin);
					final TextView tvConfirmPin = dialog.findViewById(R.id.textoErrorConfirmacion);

					// ChangePinListener validates the three PIN fields and reports errors in the
					// matching text views; cancel only closes the dialog.
					aceptar.setOnClickListener(new ChangePinListener(NuevaTarjetaActivity.this, tOldPin, tNewPin, tConfirmPin, tvOldPin, tvNewPin, tvConfirmPin, dialog));
					cancel.setOnClickListener(new DialogCancelClickListener(dialog));

					// Opens the soft keyboard together with the dialog.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);				      				
					dialog.show();
				}
			});
		}

		// The new card is saved as soon as the screen opens. For example, with two stored cards
		// the count is 3, the bank becomes the dialogoHistoricoTarjeta string plus " 3", and the
		// description is that string followed directly by the digits, or the string alone when the
		// digits are null.
		if(!duplicateCard && !editing) {
			int tarjetasHistoricas = 1; //La tarjeta que se está creando ahora mismo
			ArrayList<TarjetaCredito> lista_tarjetas = LocalStorageServices.DatabaseService().getTarjetasCredito();
			if(!lista_tarjetas.isEmpty()) {
				tarjetasHistoricas += lista_tarjetas.size();
			}
			card.setNombreBanco(getString(R.string.dialogoHistoricoTarjeta) + " " + tarjetasHistoricas);
			card.setDescripcion(getString(R.string.dialogoHistoricoTarjeta) + (lastFourDigits == null ? "" : lastFourDigits));
			saveCard();
		} 
    }
	
	/**
	 * Método que obtiene el token y demás datos necesarios de la tarjeta
	 */
    public static final class VerifyPaymentTask extends AsyncTask<String, Void, Void> {
    	/**
    	 * Operation id in the form companyId-messageId, also used to query the payment state.
    	 */
    	public String op;
    	public Activity activity;
    	
    	/**
    	 * 
    	 * Instancia el objeto AsyncTask encargado de obtener los datos desde el servidor por medio del API
    	 * 
    	 * @param activity referencia a la actividad que está realizando la llamada
    	 * @param operationNumber número de operación que se extrae del pago
    	 */
		public VerifyPaymentTask(Activity activity, String operationNumber) {
			this.op = operationNumber;
			this.activity = activity;
		}
		
		/**
		 * Obtiene los datos de la tarjeta (token, gateway_user_id, etc.) a través del API
		 */
		@Override
		public final Void doInBackground(String... s) {
			IWebService facade = WebServiceServices.Web();
			// Only a payment state of 24 leads to marking the message as paid and requesting the
			// token; for any other state the token keeps the null value set in onCreate.
			if(facade.verificarEstadoPago(op) == 24) {
				LocalStorageServices.DatabaseService().marcarMensajePagoComoPagado(AppSession.currentPayment);

				IWebService client = WebServiceServices.Web();
				ContentValues values = new ContentValues();
				// La operación tiene el formato companyId-messageId
				String messageIdPart = op.split("-")[1];
				String companyIdPart = op.split("-")[0];
				values.put("operation", op);
				values.put("messageId", messageIdPart);
				values.put("companyId", companyIdPart);
				String newToken = "";
				try {
					JSONObject response = client.post("c=Payments&a=Verify", values, null);
					// A non-zero error code is thrown and caught below, so newToken stays "" and
					// the verification is treated as failed.
					if (response.getInt("error") != 0) {
						throw new WebServiceException("Enviando mensaje: " + response.getInt("error"));
					}
					JSONObject data = response.getJSONObject("data");
					newToken = data.getString("token");
					// getString throws when the key is missing, so a response without
					// gatewayUserId ends in the catch; the token read just before is kept.
					if (data.getString("gatewayUserId") != null) {
						String gatewayUserId = data.getString("gatewayUserId");
						// Stored for onCreate, which reads it when building cards for gateways
						// other than abanca and fiservmx.
						SharedPreferences.Editor editor = Services.preferences().getEditor(Services.preferences().getPreferencesName());
						editor.putString("gatewayUserId", gatewayUserId);
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				NuevaTarjetaActivity.token = newToken;
				// An empty token or the literal "null" marks the verification as failed and
				// finishes the activity. onCreate then stops at its token check.
				if (newToken == null || newToken.isEmpty() || NuevaTarjetaActivity.token.equalsIgnoreCase("null")) {
					Chat.verificationFailed = true;
					activity.finish();
				}
			}			
			return null;
		}
    }
    
    @Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nueva_tarjeta, menu);
		return true;
	}
    
    @Override
	public final boolean onOptionsItemSelected(MenuItem item) {

        // The accept item rejects empty fields, but unlike saveCard it does not trim them, so text
        // made only of spaces passes.
        switch (item.getItemId()) {

           	case R.id.menu_item_accept:
           		EditText textoDescripcionTarjeta = (EditText) findViewById(R.id.textoDescripcionTarjeta);
           		EditText textoBanco = (EditText) findViewById(R.id.textoBanco);
           		String mDescripcionTarjeta = textoDescripcionTarjeta.getText().toString();
          		String mBanco = textoBanco.getText().toString();
           		if(!mDescripcionTarjeta.isEmpty() && !mBanco.isEmpty()) {
           			if(!editing) {
           				// Like the duplicate-card alert, a successful add returns result code 24
           				// with messageId.
           				saveCard();

						Intent returnIntent = new Intent();
						returnIntent.putExtra("messageId", messageId);
						setResult(24, returnIntent);
						
						if( RealizarPago.fromPending ){
							HistoricoPagos.restartPending = true;
			        	}

						finish();
           			} else {
           				Switch interruptor = (Switch) findViewById(R.id.switchPredeterminada);
           				boolean isDefaultCard = interruptor.isChecked();
           				// The switch is stored as 1 or 0, the same encoding onCreate reads back
           				// with "== 1".
           				int isDefault = (isDefaultCard)? 1 : 0;
           				
            	        int cardId = this.cardId;
            	        SQLiteOpenHelper  dbHelper = LocalStorageServices.DatabaseService();
            			SQLiteDatabase db = null;
            			synchronized (dbHelper) {
            		    	try {
            			    		db = dbHelper.getWritableDatabase();
            			    		ContentValues valores = new ContentValues();
            			    		valores.put("descripcion", mDescripcionTarjeta);
            			    		valores.put("banco", mBanco);		    		
            			    		valores.put("predeterminada", isDefault);
            				    	// Writes only this row; the default flag goes into the column
            				    	// directly instead of through cambiarTarjetaPorDefecto as in
            				    	// saveCard.
            				    	db.update("tarjetas", valores, "rowid=?", new String[] {cardId + ""});
            			    	db.close();
            		    	} catch (Exception e) {
            		    		if (db != null) 
            		    			db.close();
            		    		Services.logger().registrarExcepcion(e);
            		    	}
            			}
            			
            			// Edit mode ends here; HistoricoPagos is opened unless returnToHistory was
            			// set, and that flag is reset for the next edit.
            			editing = false;
						finish();
						if(!returnToHistory)
							startActivity(new Intent(NuevaTarjetaActivity.this, HistoricoPagos.class));
						returnToHistory = false;
           			}
           		} else {
           			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppThemeDialogs);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					// The card-name message appears only when the description alone is empty; an
					// empty bank name, with or without a description, shows the bank message.
					if(mDescripcionTarjeta.isEmpty() && !mBanco.isEmpty()) {
	    				String tituloDialogoError = getResources().getString(R.string.tituloErrorNombreTarjetaVacio);
	    				builder.setTitle(tituloDialogoError);
	    				String textoErrorTarjeta = getResources().getString(R.string.errorNombreTarjetaVacio);
	    				builder.setMessage(textoErrorTarjeta);
					} else {
	    				String tituloDialogoError = getResources().getString(R.string.tituloErrorNombreBancoVacio);
	    				builder.setTitle(tituloDialogoError);
	    				String textoErrorBanco = getResources().getString(R.string.errorNombreBancoVacio);
	    				builder.setMessage(textoErrorBanco);
					}
	    			String buttonOk = getResources().getString(R.string.aceptar);
	    			builder.setPositiveButton(buttonOk, null);
					builder.show();
           		}
           		return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public final void onStart() {
		super.onStart();
		try {
			// Runs on every start outside edit mode, so the prompt comes back until a payment code
			// is saved; any exception is ignored.
			if(editing != true) {
				if(Services.preferences().getCodigoPago() == null || Services.preferences().getCodigoPago().equalsIgnoreCase("")) {

					final Dialog dialog = new Dialog(com.QuariMex.pulpiandroid.NuevaTarjetaActivity.this, R.style.AppThemeCustomDialogs);
					dialog.setContentView(R.layout.ventana_pin);
					dialog.setTitle(getResources().getString(R.string.seguridadSolicitarPin));
					
					EditText newPin = dialog.findViewById(R.id.textPin);
					EditText confirmNewPin = dialog.findViewById(R.id.textPinConfirm);
					TextView informacionNuevoPin = dialog.findViewById(R.id.textoPinPrimeraCompra);
					informacionNuevoPin.setVisibility(View.VISIBLE);
					Button aceptar = dialog.findViewById(R.id.botonDialogoComprobarPin);
					aceptar.setText(getResources().getString(R.string.botonGuardar));
					Button cancelar = dialog.findViewById(R.id.botonDialogoCancelar);
					TextView olvidePin = dialog.findViewById(R.id.botonDialogoOlvidePIN);
					olvidePin.setVisibility(View.GONE);
					cancelar.setVisibility(View.GONE);
					TextView info = dialog.findViewById(R.id.textoErrorPin); 
					
					aceptar.setOnClickListener(new PinConfirmListener(newPin, confirmNewPin, dialog, info));
					// With cancel and forgot-PIN hidden and cancelling disabled, only
					// PinConfirmListener can close this dialog, which it does after saving a
					// confirmed PIN.
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		}catch(Exception e) {
			
		}
		
	}
}

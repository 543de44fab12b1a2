/*
 * Acts as the entry screen: it decides where the app starts and then finishes itself. With no
 * locally registered user, it opens phone verification if the device gives a non-blank area code,
 * and otherwise opens Bienvenido. A registered user whose email or phone is not yet confirmed goes
 * to ValidarEmail; anyone else gets a connection check and sync and then the contacts screen, in a
 * cleared task. If any of these checks throws, an error dialog is shown and the activity stays
 * open.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokappschool.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity {



	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Services.logger();
		// Obtener instancia de Firebase Analytics
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		try {
			// Verificar si el usuario tiene un perfil activo en local
			if (!Services.registro().estaElUsuarioRegistrado()) {
				// The device's area code value is what gets passed to the verification screen
				// under the "telefono" extra.
				String phone = PhoneServices.dispositivo().getCodigoArea();
				// Mostrar pantalla de validación si hay número
				if (phone != null && !phone.trim().equals("")) {
					startActivity(new Intent(this, VerificarTelefonoFirebase.class).putExtra("telefono", phone));
					finish();
					return;
				}
	
				// finish only schedules the teardown, so starting Bienvenido after it still works.
				finish();
				startActivity(new Intent(this, Bienvenido.class));
				return;
			
			}

			if (!Services.registro().estaConfirmadoMailOTelefono()) {
				startActivity(new Intent(this, ValidarEmail.class));
				finish();
				return;
			}

			// Sync is started before the contacts screen opens, in the same order as
			// LoginActivity.openContactsFromLogin.
			ApplicationService.checkConnectionAndSync(this);
			Intent intent = new Intent();
			intent.setClass(this, ContactosActivity.class);
			// Clearing the task leaves contacts as the only screen, so back exits the app instead
			// of returning here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;

		} catch (Exception e) {
			// An exception from the registry or device checks ends up here; the activity is not
			// finished, so the dialog stays shown over it.
			AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
			mensaje.setTitle(R.string.tituloError);
			mensaje.setMessage(R.string.errorComunicacionServidor);

			mensaje.setNeutralButton(R.string.botonCerrar, null);
			mensaje.show();
		}

	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public final void onRestart() {
		super.onRestart();
	}

}

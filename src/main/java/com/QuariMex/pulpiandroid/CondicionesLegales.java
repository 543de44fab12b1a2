/*
 * Records whether the profile's legal terms are accepted. TermsTask reads the profile off the UI
 * thread and, while they are pending, starts this screen from the application context. Its buttons
 * set SplashScreen's static flags, and TermsTask also reads condicionesAceptadas, so terms
 * accepted in this run are not asked again.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.R;

/**
 * Legal terms screen: shows the terms of the profile (HTML) with Accept and Cancel. Accepting
 * records them and returns result 1; cancelling or going back puts them off for this run.
 */
public class CondicionesLegales extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condiciones_legales);
		setTitle(R.string.tituloCondiciones);

		TextView texto = (TextView) findViewById(R.id.textoCondiciones);
		String condiciones = Services.registro().getPerfil().condicionesLegales;
		// With null or blank terms, a fallback text is shown and Accept still works.
		if (condiciones == null || condiciones.trim().equals(""))
			texto.setText(R.string.condicionesNoDisponibles);
		else
		{
			texto.setText(HtmlCompat.fromHtml(condiciones, HtmlCompat.FROM_HTML_MODE_LEGACY));
			// Makes the links in the HTML clickable.
			texto.setMovementMethod(LinkMovementMethod.getInstance());
		}

		findViewById(R.id.botonAceptarCondiciones).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				aceptar();
			}
		});
		findViewById(R.id.botonCancelarCondiciones).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelar();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		cancelar();
	}

	private void aceptar()
	{
		// Storing or uploading failures are logged only. The flags and result below are set either
		// way.
		try
		{
			Services.registro().getPerfil().condicionesAceptadas = 1;
			Services.registro().aceptarUltimasCondiciones();
			WebServiceServices.Web().actualizaPerfilAsync();
		}
		catch (Exception e)
		{
			Services.logger().registrarExcepcion(e);
		}
		SplashScreen.condicionesAceptadas = true;
		SplashScreen.condicionesCancelar = false;
		setResult(1);
		finish();
	}

	private void cancelar()
	{
		SplashScreen.condicionesCancelar = true;
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Opens the terms screen when the profile has not accepted them yet. No parameters are used.
	 */
	public static class TermsTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			PerfilModel perfil = Services.registro().getPerfil();
			// A null profile counts as nothing pending.
			return perfil != null && perfil.condicionesAceptadas == 0 && !SplashScreen.condicionesAceptadas;
		}

		@Override
		protected void onPostExecute(Boolean pendientes)
		{
			if (!pendientes)
				return;
			Context context = ApplicationService.getAppContext();
			Intent intent = new Intent(context, CondicionesLegales.class);
			// Needed because the start comes from the application context, not from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}

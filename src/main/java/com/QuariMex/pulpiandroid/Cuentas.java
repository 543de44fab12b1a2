/*
 * Fills three labels from the stored profile, turning null values into empty text. It asks the
 * registry service for the school lookup address with an AccountCallback, which switches to the UI
 * thread through runOnUiThread before touching views. The password button opens
 * VerificarTelefonoFirebase with the profile phone and recuperarPwd set to true; the delete button
 * opens EliminarCuenta.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

/**
 * Account screen: user, phone and e-mail; the school lookup link (shown once the server gives its
 * address), password change by phone verification, and account deletion.
 */
public class Cuentas extends BaseActivity
{
	public static final class Row
	{
		public Button linkButton;
	}

	/** Answer of registro().obtenerUrlBuscarColegio: a non-empty address shows the row's link button. */
	public static final class AccountCallback implements IAction<String>
	{
		public final Cuentas activity;
		public final Row row = new Row();

		public AccountCallback(Cuentas activity)
		{
			this.activity = activity;
			// Looked up in the constructor, so the callback must be created after setContentView;
			// otherwise findViewById returns null.
			row.linkButton = (Button) activity.findViewById(R.id.botonBuscarColegio);
		}

		@Override
		public void Do(String valor)
		{
			// A null or empty answer does nothing, leaving the button as the layout defines it.
			if (valor != null && !valor.equals(""))
				activity.runOnUiThread(new ShowCopyButtonRunnable(this, valor));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuentas);
		setTitle(R.string.tituloCuentas);
		final PerfilModel perfil = Services.registro().getPerfil();
		((TextView) findViewById(R.id.textoCuentaUsuario)).setText(getString(R.string.textoCuentasUsuario, texto(perfil.nick)));
		((TextView) findViewById(R.id.textoCuentaTelefono)).setText(getString(R.string.textoCuentasTelefono, texto(perfil.telefono)));
		((TextView) findViewById(R.id.textoCuentaMail)).setText(getString(R.string.textoCuentasMail, texto(perfil.mail)));
		// Created here, after setContentView, so the constructor's view lookup succeeds.
		Services.registro().obtenerUrlBuscarColegio(new AccountCallback(this));

		findViewById(R.id.botonCuentasCambiarPwd).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Cuentas.this, VerificarTelefonoFirebase.class);
				// perfil is captured as final, so the phone is read from the same profile object
				// at click time.
				intent.putExtra("telefono", perfil.telefono);
				intent.putExtra("recuperarPwd", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.botonCuentasEliminar).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Cuentas.this, EliminarCuenta.class));
			}
		});
	}

	/**
	 * Maps null to empty; without it the formatted labels would show the text "null".
	 */
	private static String texto(String valor)
	{
		return valor == null ? "" : valor;
	}
}

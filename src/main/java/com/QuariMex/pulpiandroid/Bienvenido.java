/*
 * Sets up the welcome layout's two buttons. One hands off to LoginActivity.launch. The other reads
 * the phone field and, if it is not blank, opens VerificarTelefonoFirebase with the number in the
 * "telefono" extra.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.QuariMex.tokappschool.R;

/**
 * Welcome screen of a fresh install: the user goes on to log in, or validates a phone number.
 */
public class Bienvenido extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bienvenido);

		findViewById(R.id.botonIniciarSesion).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginActivity.launch(Bienvenido.this);
			}
		});

		final EditText telefono = (EditText) findViewById(R.id.textoTelefono);
		findViewById(R.id.botonValidarTelefono).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed before the check, so "  600 " is sent as "600", and a field of only
				// spaces counts as empty and gets an error on the field instead of starting
				// verification.
				String numero = telefono.getText().toString().trim();
				if (numero.isEmpty())
				{
					telefono.setError(getString(R.string.textoIntroduceTelefono));
					return;
				}
				Intent intent = new Intent(Bienvenido.this, VerificarTelefonoFirebase.class);
				intent.putExtra("telefono", numero);
				startActivity(intent);
			}
		});
	}
}

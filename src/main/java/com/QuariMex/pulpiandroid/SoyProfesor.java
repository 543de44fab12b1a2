/*
 * Builds its form in code: intro text, centre, user and password fields, an accept button and an
 * optional more-info button. It then checks the credentials against the intranet asynchronously.
 * When a non-empty token comes back, it writes the token, centre, user and password into the
 * shared profile, persists it without waiting and finishes with RESULT_OK. Otherwise it shows an
 * error and stays open. Only the user and the password are required, so an empty centre is still
 * sent.
 */
package com.QuariMex.pulpiandroid;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

/**
 * "Soy profesor": a teacher enters the centre and the intranet user and password. Valid
 * credentials are stored in the profile (centre, user, password, intranet token) and the screen
 * closes with RESULT_OK; the home menu then checks them again (request 300).
 */
public class SoyProfesor extends BaseActivity
{
	/**
	 * Assigned in onCreate and read by verificar, so verificar must not run before onCreate has
	 * built them.
	 */
	public EditText centro;
	public EditText usuario;
	public EditText clave;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.tituloSoyProfesor);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on every side.
		int margen = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(margen, margen, margen, margen);

		TextView texto = new TextView(this);
		texto.setText(R.string.textoSoyProfesor);
		layout.addView(texto);
		centro = campo(layout, R.string.hintCentroIntranet, InputType.TYPE_CLASS_TEXT);
		usuario = campo(layout, R.string.hintUsuarioIntranet, InputType.TYPE_CLASS_TEXT);
		// Adding the password variation to the text class makes the field mask the typed
		// characters.
		clave = campo(layout, R.string.hintClaveIntranet, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		Button aceptar = new Button(this);
		aceptar.setText(R.string.aceptar);
		aceptar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				verificar();
			}
		});
		layout.addView(aceptar);

		final String urlInfo = Services.registro().getUrlMasInfoSoyProfesor();
		// The more-info button is added only when the service returns a non-empty URL; null or ""
		// leaves the form without it.
		if (urlInfo != null && !urlInfo.equals(""))
		{
			Button masInfo = new Button(this);
			masInfo.setText(R.string.botonMasInfoSoyProfesor);
			masInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Ayuda.Show(SoyProfesor.this, urlInfo);
				}
			});
			layout.addView(masInfo);
		}
		setContentView(layout);
	}

	/**
	 * Creates an input with the given hint resource and input type, appends it to the layout in
	 * call order, and returns it for the caller to keep.
	 */
	private EditText campo(LinearLayout layout, int hint, int tipo)
	{
		EditText campo = new EditText(this);
		campo.setHint(hint);
		campo.setInputType(tipo);
		layout.addView(campo);
		return campo;
	}

	public final void verificar()
	{
		final String textoCentro = centro.getText().toString().trim();
		final String textoUsuario = usuario.getText().toString().trim();
		final String textoClave = clave.getText().toString();
		// The centre is not checked here; it is sent even when empty and may be replaced by the
		// server's centre.
		if (textoUsuario.equals("") || textoClave.equals(""))
		{
			Toast.makeText(this, R.string.errorCredencialesIntranet, Toast.LENGTH_SHORT).show();
			return;
		}
		Services.login().verificarIntranet(textoUsuario, textoClave, textoCentro, new IAction<String[]>()
		{
			@Override
			public void Do(final String[] tokens)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A null or empty array, or a null or empty first token, counts as
						// rejected credentials and leaves the form as typed.
						if (tokens == null || tokens.length == 0 || tokens[0] == null || tokens[0].equals(""))
						{
							Toast.makeText(SoyProfesor.this, R.string.errorCredencialesIntranet, Toast.LENGTH_LONG).show();
							return;
						}
						// [0] intranet token, [1] the user's centre.
						String centroUsuario = tokens.length > 1 && !tokens[1].equals("") ? tokens[1] : textoCentro;
						// The centre written below is tokens[1] when it exists and is non-empty,
						// else the typed one; for example, tokens {"t", ""} with "X" typed stores
						// "X".
						PerfilModel perfil = Services.registro().getPerfil();
						perfil.tokenIntranet = tokens[0];
						perfil.centroIntranet = centroUsuario;
						perfil.nombreCentro = centroUsuario;
						perfil.userSchool = textoUsuario;
						perfil.pwdSchool = textoClave;
						// Persists asynchronously, so the screen finishes without waiting for the
						// write.
						Services.registro().persistePerfilAsync();
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
	}
}

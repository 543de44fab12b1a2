/*
 * Runs in two steps, one per button. Send checks the trimmed address with mailOcupado and marks
 * the field if it is taken; otherwise enviarClave requests a key, puts the address, the key and an
 * attempt count of zero into the in-memory profile, and reveals the key field. Validate checks the
 * typed key; when it is valid it calls validarEmail with the profile's address. A null error then
 * starts the main activity, and any other error is set on the key field.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailOcupadoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * E-mail validation of a profile without contact data: the user gives an address that no other
 * user has, receives a key by mail and types it here; the server then records the address and the
 * validated profile goes back to the start.
 */
public class ValidarEmail extends Activity
{
	private EditText _mail;
	private EditText _clave;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validar_email);
		_mail = (EditText) findViewById(R.id.textoEmail);
		_clave = (EditText) findViewById(R.id.textoClave);
		// When a key is already pending, the key field is visible from the start, so the user can
		// go straight to the second step.
		_clave.setVisibility(Services.registro().tieneClaveValidarMail() ? View.VISIBLE : View.GONE);

		findViewById(R.id.botonEnviarEmail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String mail = _mail.getText().toString().trim();
				Services.registro().mailOcupado(mail, new IAction<Boolean>()
				{
					@Override
					public void Do(final Boolean ocupado)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Boolean.TRUE.equals treats a null answer as not taken, so only
								// an explicit true stops the key from being sent.
								if (Boolean.TRUE.equals(ocupado))
									_mail.setError(ApplicationService.getErrorMessage(new RegistroMailOcupadoException()));
								else
									enviarClave(mail);
							}
						});
					}
				});
			}
		});

		findViewById(R.id.botonValidarEmail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The key is trimmed before the check, so spaces pasted around it do not make
					// it fail.
					Services.registro().compruebaClaveValidacionMail(_clave.getText().toString().trim(), new IAction<Boolean>()
					{
						@Override
						public void Do(Boolean valida)
						{
							// Only a true result goes on to record the address; null or false ends
							// here without any further call.
							if (valida != null && valida)
								Services.registro().validarEmail(Services.registro().getPerfil().mail, new IAction<Exception>()
								{
									@Override
									public void Do(final Exception error)
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// A null error means the address was recorded, and
												// the start flow takes over.
												if (error == null)
													ApplicationService.startMainActivity(ValidarEmail.this);
												else
													_clave.setError(ApplicationService.getErrorMessage(error));
											}
										});
									}
								});
						}
					});
				}
				catch (Exception e)
				{
					// A synchronous exception from the check is shown as an incorrect key on the
					// key field.
					_clave.setError(getString(R.string.errorClaveIncorrecta));
				}
			}
		});
	}

	/** The server mails a key; address and key stay in memory, as only validarEmail stores the address. */
	private void enviarClave(final String mail)
	{
		try
		{
			Services.registro().enviarDireccionMailParaConfirmacion(mail, new IAction<String>()
			{
				@Override
				public void Do(final String clave)
				{
					// The address comes from the value captured when Send was pressed, and
					// intentosClaveMail is reset to 0 so that each new key starts a fresh attempt
					// count.
					PerfilModel perfil = Services.registro().getPerfil();
					perfil.mail = mail;
					perfil.claveMail = clave;
					perfil.intentosClaveMail = 0;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The key field is revealed only after a key has been sent, on the UI
							// thread, since this callback may run elsewhere.
							_clave.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			// A synchronous exception from the request is shown on the address field as an invalid
			// address.
			_mail.setError(getString(R.string.errorEmailIncorrecto));
		}
	}
}

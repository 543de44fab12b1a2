/*
 * Collects a nick, a name and a password, and requires all three to be non-empty before sending
 * them to the registration service together with the phone and e-mail from the starting intent. A
 * progress dialog covers the asynchronous call. Its callback runs on the UI thread, closes the
 * dialog and passes the returned code to envioDatosUsuarioException. It then either shows the
 * error or starts the main activity and finishes. The screen should be opened through Show so that
 * the two extras exist.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * Registration of a new user for a validated phone: nick, name and password go to the server.
 */
public class RegistrarNuevoUsuarioActivity extends Activity
{
	/**
	 * Kept as a field so that the UI-thread callback and the synchronous catch path cancel the
	 * same dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Stores the phone and e-mail under the "telefono" and "email" keys, which registrar reads
	 * back from getIntent(); a null value is passed on unchanged.
	 */
	public static void Show(Context context, String telefono, String email)
	{
		Intent intent = new Intent(context, RegistrarNuevoUsuarioActivity.class);
		intent.putExtra("telefono", telefono);
		intent.putExtra("email", email);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registrar_nuevo_usuario);

		final EditText nick = (EditText) findViewById(R.id.textoNick);
		final EditText nombre = (EditText) findViewById(R.id.textoNombre);
		final EditText password = (EditText) findViewById(R.id.textoPassword);
		findViewById(R.id.botonRegistrar).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nick and name are trimmed but the password is not, so spaces inside a password
				// are kept, while a nick of only spaces becomes "" and is rejected.
				String textoNick = nick.getText().toString().trim();
				String textoNombre = nombre.getText().toString().trim();
				String textoPassword = password.getText().toString();
				if (textoNick.isEmpty() || textoNombre.isEmpty() || textoPassword.isEmpty())
				{
					Toast.makeText(RegistrarNuevoUsuarioActivity.this, R.string.textoCuentaCamposVacios, Toast.LENGTH_SHORT).show();
					return;
				}
				registrar(textoNick, textoNombre, textoPassword);
			}
		});
	}

	private void registrar(String nick, String nombre, String password)
	{
		progressDialog = ApplicationService.createProgressDialog(this);
		progressDialog.show();
		try
		{
			// The answer arrives later through Do, possibly off the UI thread, which is why the
			// callback body is posted with runOnUiThread.
			Services.registro().envioDatosUsuario(nick, nombre, password, getIntent().getStringExtra("telefono"), getIntent().getStringExtra("email"), new IAction<Integer>()
			{
				@Override
				public void Do(final Integer returnCode)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ApplicationService.cancelDialog(progressDialog);
							try
							{
								// Any exception this throws for the code is shown as a toast and
								// the screen stays open for another try; only a normal return
								// leads on to the main activity.
								Services.registro().envioDatosUsuarioException(returnCode);
							}
							catch (Exception e)
							{
								mostrarError(e);
								return;
							}
							ApplicationService.startMainActivity(RegistrarNuevoUsuarioActivity.this);
							// Removes the registration screen so that back from the main activity
							// does not return to it.
							finish();
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			ApplicationService.cancelDialog(progressDialog);
			mostrarError(e);
		}
	}

	private void mostrarError(Exception e)
	{
		Toast.makeText(this, ApplicationService.getErrorMessage(e), Toast.LENGTH_LONG).show();
	}
}

/*
 * Screen with two modes, chosen by the "pwdCambiado" intent extra. Without it, the user types a
 * new password twice; once both match and are not empty, cambiar sends it through
 * Services.RecuperaPwd. On success the main activity starts and this one finishes. With the extra,
 * the repeat field is hidden and the button gets a PasswordListener, which logs in again with the
 * typed password. Both modes share progressDialog and the submit button, which the listener
 * reaches through binding.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * New password after the recovery was authorized: typed twice and sent through RecuperaPwd().enviarNuevaPwd.
 * Opened with Show(Activity) (stored password hash missing, e.g. after a change on another device) it asks for
 * the changed password once and checks it by logging in again (PasswordListener).
 */
public class CambiarPwd extends Activity
{
	/**
	 * Set anew each time a request starts, by cambiar or by PasswordListener.
	 */
	ProgressDialog progressDialog;
	public final Binding binding = new Binding();

	public static final class Binding
	{
		public Button submitButton;
	}

	public static void Show(Activity activity)
	{
		activity.startActivity(new Intent(activity, CambiarPwd.class).putExtra("pwdCambiado", true));
	}

	/**
	 * Starts the screen without the "pwdCambiado" extra, so onCreate shows the two-field form; the
	 * other arguments are not passed to the intent.
	 */
	public static void Show(Context context, String anteriorPwd, String clave, boolean recuperandoPassword, boolean desdeCuentas)
	{
		context.startActivity(new Intent(context, CambiarPwd.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambiar_pwd);

		final EditText nuevaPwd = (EditText) findViewById(R.id.textoNuevaPwd);
		final EditText repetirPwd = (EditText) findViewById(R.id.textoRepetirPwd);
		binding.submitButton = (Button) findViewById(R.id.botonCambiarPwd);
		// The early return keeps the two-field listener below from replacing PasswordListener on
		// the same button.
		if (getIntent().getBooleanExtra("pwdCambiado", false))
		{
			setTitle(R.string.textoPwdCambiado);
			repetirPwd.setVisibility(View.GONE);
			binding.submitButton.setOnClickListener(new PasswordListener(this));
			return;
		}
		findViewById(R.id.botonCambiarPwd).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String pwd = nuevaPwd.getText().toString();
				if (pwd.isEmpty())
				{
					Toast.makeText(CambiarPwd.this, R.string.textoCuentaCamposVacios, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!pwd.equals(repetirPwd.getText().toString()))
				{
					Toast.makeText(CambiarPwd.this, R.string.textoCuentaPwdNoCoinciden, Toast.LENGTH_SHORT).show();
					return;
				}
				cambiar(pwd);
			}
		});
	}

	private void cambiar(String pwd)
	{
		progressDialog = ApplicationService.createProgressDialog(this);
		progressDialog.show();
		// Covers a synchronous throw from enviarNuevaPwd; the dialog is closed here as well as in
		// the callback.
		try
		{
			Services.RecuperaPwd().enviarNuevaPwd(pwd, new IAction<Exception>()
			{
				@Override
				public void Do(Exception error)
				{
					ApplicationService.cancelDialog(progressDialog);
					if (error != null)
					{
						mostrarError(error);
						return;
					}
					ApplicationService.startMainActivity(CambiarPwd.this);
					finish();
				}
			});
		}
		catch (Exception e)
		{
			ApplicationService.cancelDialog(progressDialog);
			mostrarError(e);
		}
	}

	/** Checks the changed password by logging in with it; PasswordChangeCallback shows the result. */
	public static final class PasswordListener implements View.OnClickListener
	{
		public final CambiarPwd activity;

		public PasswordListener(CambiarPwd activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			String pwd = ((EditText) activity.findViewById(R.id.textoNuevaPwd)).getText().toString();
			if (pwd.isEmpty())
			{
				Toast.makeText(activity, R.string.textoCuentaCamposVacios, Toast.LENGTH_SHORT).show();
				return;
			}
			// The button is disabled before the login call so a second tap cannot start another
			// request while it runs.
			activity.binding.submitButton.setEnabled(false);
			activity.progressDialog = ApplicationService.createProgressDialog(activity);
			activity.progressDialog.show();
			PerfilModel perfil = Services.registro().getPerfil();
			// Logs in with the nick when it is set and not empty, otherwise with the phone; nick
			// "" with telefono "600" logs in as "600".
			String usuario = perfil.nick != null && !perfil.nick.equals("") ? perfil.nick : perfil.telefono;
			Services.login().Login(usuario, pwd, new PasswordChangeCallback(this));
		}
	}

	private void mostrarError(Exception e)
	{
		Toast.makeText(this, ApplicationService.getErrorMessage(e), Toast.LENGTH_LONG).show();
	}
}

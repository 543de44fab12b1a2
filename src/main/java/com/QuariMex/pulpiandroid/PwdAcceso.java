package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;

import java.util.Date;

/**
 * App-lock password (PerfilModel.pwdBloqueo, kept as md5). With comprobar set by the caller the
 * typed password must match the stored one; without it the typed password becomes the new one.
 * RESULT_OK when done; back leaves RESULT_CANCELED.
 */
public class PwdAcceso extends Activity
{
	/** Set by the caller before each start: check the stored password. Read once, then cleared. */
	public static boolean comprobar = false;

	private boolean _comprobar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_acceso);
		setTitle(R.string.tituloPwdAcceso);
		_comprobar = comprobar;
		comprobar = false;

		final EditText pwd = (EditText) findViewById(R.id.textoPwdAcceso);
		findViewById(R.id.botonPwdAcceso).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					String hash = Services.Utilidades().md5(pwd.getText().toString());
					PerfilModel perfil = Services.registro().getPerfil();
					if (_comprobar && !hash.equals(perfil.pwdBloqueo))
					{
						pwd.setText("");
						Toast.makeText(PwdAcceso.this, R.string.textoPwdAccesoIncorrecta, Toast.LENGTH_SHORT).show();
						return;
					}
					perfil.pwdBloqueo = hash;
					// The lock counts from here, so the screen that asked is not locked again at once.
					perfil.ultimaVez = new Date().getTime();
					LocalStorageServices.localStorage().persistePerfil();
					setResult(RESULT_OK);
					finish();
				}
				catch (Exception e)
				{
					Services.logger().registrarExcepcion(e);
				}
			}
		});
	}
}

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
 * New password after the recovery was authorized: typed twice and sent through RecuperaPwd().enviarNuevaPwd.
 */
public class CambiarPwd extends Activity
{
	private ProgressDialog progressDialog;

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

	private void mostrarError(Exception e)
	{
		Toast.makeText(this, ApplicationService.getErrorMessage(e), Toast.LENGTH_LONG).show();
	}
}

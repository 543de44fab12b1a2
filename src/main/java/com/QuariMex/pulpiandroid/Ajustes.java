/*
 * Builds the settings screen in code rather than from a layout. It is a padded vertical
 * LinearLayout with one button per entry, added in the order the calls appear, so that order is
 * the menu order. Four entries open another screen through abre. The payment history is opened
 * directly. Restore runs BackupActivity.restaurar and toasts the message it returns. The last
 * button shows the rating dialog.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

/**
 * Settings menu opened from the home menu's "Ajustes" button: profile, account, privacy,
 * notifications, payment history, restoring the last backup and rating the app.
 */
public class Ajustes extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.textoPerfilMenuInicio);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels for the padding; at a density of 2.0 that is 32 px on each
		// side.
		int margen = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(margen, margen, margen, margen);

		abre(layout, R.string.ajustesPerfil, Perfil.class);
		abre(layout, R.string.ajustesCuentas, Cuentas.class);
		abre(layout, R.string.ajustesPrivacidad, Privacidad.class);
		abre(layout, R.string.ajustesNotificaciones, Notificaciones.class);
		boton(layout, R.string.ajustesHistoricoPagos, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Ajustes.this, HistoricoPagos.class));
			}
		});
		boton(layout, R.string.ajustesRestaurarCopia, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// restaurar returns a string resource id, so the int overload of makeText shows
				// the outcome text.
				Toast.makeText(Ajustes.this, BackupActivity.restaurar(Ajustes.this), Toast.LENGTH_SHORT).show();
			}
		});
		boton(layout, R.string.ajustesValorar, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ApplicationService.showRatingDialog(Ajustes.this);
			}
		});
		setContentView(layout);
	}

	/**
	 * pantalla is final so the anonymous listener can capture it; each click starts that activity
	 * class.
	 */
	private void abre(LinearLayout layout, int texto, final Class<?> pantalla)
	{
		boton(layout, texto, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(Ajustes.this, pantalla));
			}
		});
	}

	private void boton(LinearLayout layout, int texto, View.OnClickListener listener)
	{
		Button boton = new Button(this);
		boton.setText(texto);
		boton.setOnClickListener(listener);
		layout.addView(boton);
	}
}

/*
 * Show starts this screen with the found profile's nick as an extra. onCreate displays that nick,
 * and its button opens LoginActivity with the nick passed as "user". The screen then finishes, so
 * going back from the login does not return here.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.tokappschool.R;

/**
 * The validated phone already belongs to a user: shows its nick and leads to the login with it filled in.
 */
public class MostrarUsuarioEncontradoActivity extends Activity
{
	public static void Show(Context context, PerfilModel perfil, String telefono, String email)
	{
		// The intent carries the nick under "nick", which onCreate reads back.
		Intent intent = new Intent(context, MostrarUsuarioEncontradoActivity.class);
		intent.putExtra("nick", perfil.nick);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mostrar_usuario_encontrado);

		// Final so the click listener can pass it on; it is null if the screen was started without
		// the extra.
		final String nick = getIntent().getStringExtra("nick");
		((TextView) findViewById(R.id.textoNickEncontrado)).setText(nick);
		findViewById(R.id.botonIniciarSesion).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MostrarUsuarioEncontradoActivity.this, LoginActivity.class);
				intent.putExtra("user", nick);
				startActivity(intent);
				finish();
			}
		});
	}
}

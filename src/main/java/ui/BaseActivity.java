package ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.pulpiandroid.PwdAcceso;

import java.util.Date;

/**
 * Common base of the app's AppCompat screens (action bar through getSupportActionBar()). Enforces
 * the app lock on each start, as PulpiActivity does for the older screens; backing out of the lock
 * screen restarts this one, which asks again.
 */
public class BaseActivity extends AppCompatActivity {
	private static final int _CONTROL_ACCESO = 100;

	private boolean _autenticando = false;

	@Override
	protected void onStart() {
		super.onStart();
		compruebaAcceso();
	}

	private void compruebaAcceso() {
		_autenticando = false;
		PerfilModel perfil = Services.registro().getPerfil();
		// bloquearApp is in minutes since the last pause; 0 disables the lock.
		if (perfil.bloquearApp != 0 && new Date().getTime() > perfil.ultimaVez + perfil.bloquearApp * 60 * 1000) {
			// Keeps onPause from refreshing ultimaVez while the lock screen covers this screen.
			_autenticando = true;
			PwdAcceso.comprobar = true;
			startActivityForResult(new Intent(this, PwdAcceso.class), _CONTROL_ACCESO);
		}
	}

	@Override
	protected void onPause() {
		if (!_autenticando)
			Services.registro().getPerfil().ultimaVez = new Date().getTime();
		super.onPause();
	}
}

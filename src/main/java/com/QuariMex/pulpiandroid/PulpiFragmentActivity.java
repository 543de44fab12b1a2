/*
 * Base FragmentActivity for screens that lock after inactivity. onRestart closes the screen if the
 * user is no longer registered, and shows the lock screen once the profile's timeout has passed.
 * onPause keeps ultimaVez current unless the lock screen is up. The options menu adds a single
 * item that returns to the start screen.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.tokapp.R;

import java.util.Date;

public abstract class PulpiFragmentActivity extends FragmentActivity {
	private static final int _CONTROL_ACCESO = 100;
	private static final int MNU_PRINCIPAL = -1;
	
	private boolean _autenticando = false;
	
	@Override
    protected void onRestart() {
    	super.onRestart();
        try {
		    if (!Services.registro().estaElUsuarioRegistrado())
                finish();
        }
        catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        // The lock check runs in onRestart only, so the first start of the screen is never locked.
        compruebaAcceso();
    }
	
    private void compruebaAcceso() {
        _autenticando = false;
        PerfilModel perfil = Services.registro().getPerfil();
        // Example: bloquearApp=2 locks once more than 120000 ms have passed since ultimaVez; 0
        // disables the lock.
        if (perfil.bloquearApp != 0 && new Date().getTime() > perfil.ultimaVez + perfil.bloquearApp * 60 * 1000){
            _autenticando = true;
            Intent intent = new Intent();
            PwdAcceso.comprobar = true;
        	intent.setClass(this, PwdAcceso.class);
        	startActivityForResult(intent, _CONTROL_ACCESO);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, MNU_PRINCIPAL, Menu.NONE, R.string.menuPrincipal);
        return true;
    }     
    
    @Override
	protected void onPause() {
		// Skipping the update while the lock screen is up keeps its time from counting as
		// activity.
		if (!_autenticando)
			Services.registro().getPerfil().ultimaVez = new Date().getTime();
		super.onPause();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MNU_PRINCIPAL){
            Intent intent = new Intent(this,InicioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        // Other ids, including Up navigation, return false here, unlike PulpiActivity, which
        // finishes on home.
        return false;
    }
    
    /**
     * A lock screen closed with back (result 0) opens again, unless onRestart has already reopened
     * it; other results go on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == _CONTROL_ACCESO && resultCode == 0 && !_autenticando) {
    		_autenticando = true;
    		PwdAcceso.comprobar = true;
    		startActivityForResult(new Intent(this, PwdAcceso.class), _CONTROL_ACCESO);
    	}
    }
}

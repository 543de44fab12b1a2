/*
 * Base activity for screens that share a startup routine. On each start it hooks a bad-network
 * toast and shows the lock screen once the profile's inactivity timeout has passed. It also sends
 * the user to a password change when passwordOK is false. onPause records the last-activity time
 * that the lock check reads, except while the lock screen itself is up. onActivityResult reopens a
 * lock screen that was backed out of, and the options menu has an item that returns to the start
 * screen.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.tokapp.R;

import java.util.Date;

public abstract class PulpiActivity extends Activity{
	private static final int _CONTROL_ACCESO = 100;
	private static final int MNU_PRINCIPAL = -1;
	private static final int _CONDICIONES = 200;
	
	private boolean _autenticando = false;
	private boolean _comprobandoCondiciones = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         if(applicationFlavor.EsPontevedra || applicationFlavor.EsNavarra) {
            ApplicationService.IdiomaEspecial(this);
         }
    }        


    @Override
    protected void onStart() {
    	super.onStart();
        WebServiceServices.Web().setBadNetworkNotification(new IAction<Void>() {
            @Override
            public void Do(Void item) {
            	// The toast is posted to the UI thread because the network callback need not
            	// arrive on it; a failure to show it is only logged.
            	PulpiActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	try { 
                    		Toast.makeText(PulpiActivity.this, PulpiActivity.this.getText(R.string.avisoRedDefectuosa), Toast.LENGTH_LONG).show();
                    	}
                    	catch(Exception ex) {
                    		Services.logger().debug("PulpiActivity", ex.getMessage());
                    	}
                    }
                });
            }
        });
        // The lock check runs before the password check; if the password must change, the activity
        // finishes after opening CambiarPwd.
        compruebaAcceso();
        compruebaCambioPassword();
    }

    private void compruebaCambioPassword() {
    	if (!Services.registro().passwordOK()){
		    CambiarPwd.Show(this);
		    finish();
	    }		
	}

	@Override
    protected void onRestart() {
    	super.onRestart();
        try {
		    // Returning to a stopped screen after the user is no longer registered closes it.
		    if (!Services.registro().estaElUsuarioRegistrado())
                finish();
        }
        catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
    }
       
    private void compruebaAcceso() {
        _autenticando = false;
        PerfilModel perfil = Services.registro().getPerfil();
        // bloquearApp is a timeout in minutes, with 0 meaning no lock; e.g. bloquearApp=5 locks
        // when more than 300000 ms have passed since ultimaVez.
        if (perfil.bloquearApp != 0 && new Date().getTime() > perfil.ultimaVez + perfil.bloquearApp * 60 * 1000){
            // _autenticando stays true while the lock screen is up, so onPause does not refresh
            // ultimaVez.
            _autenticando = true;
            Intent intent = new Intent();
            PwdAcceso.comprobar = true;
        	intent.setClass(this, PwdAcceso.class);
        	startActivityForResult(intent, _CONTROL_ACCESO);
        }
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Subclasses that add menu items must avoid id -1, which this class claims.
    	menu.add(Menu.NONE, MNU_PRINCIPAL, Menu.NONE, R.string.menuPrincipal);
        return true;
    }     
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MNU_PRINCIPAL){
            Intent intent = new Intent(this,InicioActivity.class);
            // CLEAR_TOP returns to an existing start screen and drops the activities stacked above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        else
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

	@Override
	protected void onPause() {
		if (!_autenticando)
			Services.registro().getPerfil().ultimaVez = new Date().getTime();
		super.onPause();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		    case _CONTROL_ACCESO:
		        // Result 0 (RESULT_CANCELED) means the lock screen was left without unlocking, so
		        // it is started again until it returns another result.
		        if (resultCode == 0) {
		        	Intent intent = new Intent();
		        	PwdAcceso.comprobar = true;
		            intent.setClass (this, PwdAcceso.class);
		            startActivityForResult(intent, _CONTROL_ACCESO);
		        }
		        break;
		    case _CONDICIONES:
		        _comprobandoCondiciones = false;
		        // Any result but 1 closes the screen; 1 records the current conditions version as
		        // accepted and persists the profile.
		        if (resultCode != 1) 
		            finish();
	            else {
                    Services.registro().getPerfil().ultimasCondicionesAceptadas = Services.registro().getPerfil().ultimasCondiciones;
                    LocalStorageServices.localStorage().persistePerfil();
                }
		}
	}
}

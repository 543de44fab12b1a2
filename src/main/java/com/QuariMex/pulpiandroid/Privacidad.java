/*
 * Shows three profile flags as switches; any switch change copies all three states back into user.
 * The lock button shows the current lock minutes, and its context menu offers 0, 1, 5, 15 or 60.
 * Choosing a non-zero value with no access password first runs PwdAcceso to set one, and the
 * minutes apply only if it returns RESULT_OK. On every stop the profile is persisted locally and
 * sent to the server, whether or not anything changed.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import ui.BaseActivity;

/**
 * Privacy settings: public id, discoverable, save images to the gallery, and the app lock
 * (minutes after which PwdAcceso asks for the access password). Saved when the screen stops.
 */
public class Privacidad extends BaseActivity
{
	/**
	 * Package-visible request code; an OK result for it opens the lock-minutes menu on the button.
	 */
	static final int _PWD_ACCESO = 10;
	private static final int _NUEVA_PWD_ACCESO = 11;
	/**
	 * Each value is both a menu choice and that item's id, which onContextItemSelected reads back
	 * as the minutes; 0 means never lock.
	 */
	private static final int[] _MINUTOS_BLOQUEO = { 0, 1, 5, 15, 60 };

	public static final class Binding
	{
		public Switch publicIdSwitch;
		public Switch discoverableSwitch;
		public Switch saveToGallerySwitch;
		public Button blockButton;
	}

	public FirebaseAnalytics analytics;
	public PerfilModel user;
	public boolean defaultsRestored;
	private final Binding _binding = new Binding();
	/**
	 * Holds the chosen minutes while PwdAcceso runs, until its result arrives.
	 */
	private int _minutosPendientes;

	public Binding getBinding()
	{
		return _binding;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacidad);
		setTitle(R.string.tituloPrivacidad);
		analytics = FirebaseAnalytics.getInstance(this);
		user = Services.registro().getPerfil();
		_binding.publicIdSwitch = (Switch) findViewById(R.id.switchIdPublico);
		_binding.discoverableSwitch = (Switch) findViewById(R.id.switchDescubrir);
		_binding.saveToGallerySwitch = (Switch) findViewById(R.id.switchGuardarGaleria);
		_binding.blockButton = (Button) findViewById(R.id.botonBloquear);
		_binding.publicIdSwitch.setChecked(user.idPublico);
		_binding.discoverableSwitch.setChecked(user.descubrir);
		_binding.saveToGallerySwitch.setChecked(user.guardarEnGaleria);

		CompoundButton.OnCheckedChangeListener cambio = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton boton, boolean marcado)
			{
				// Reads all three switches regardless of which one fired, so a single listener
				// serves them all.
				user.idPublico = _binding.publicIdSwitch.isChecked();
				user.descubrir = _binding.discoverableSwitch.isChecked();
				user.guardarEnGaleria = _binding.saveToGallerySwitch.isChecked();
			}
		};
		_binding.publicIdSwitch.setOnCheckedChangeListener(cambio);
		_binding.discoverableSwitch.setOnCheckedChangeListener(cambio);
		_binding.saveToGallerySwitch.setOnCheckedChangeListener(cambio);

		registerForContextMenu(_binding.blockButton);
		_binding.blockButton.setOnClickListener(new PrivacyBlockClickListener(this));
		findViewById(R.id.botonRestablecer).setOnClickListener(new PrivacyDefaultClickListener(this));
		mostrarBloqueo();
	}

	private void mostrarBloqueo()
	{
		// 0 shows the "never" text; any other value is formatted into bloqueoMinutos, so 15 shows
		// fifteen minutes.
		String valor = user.bloquearApp == 0 ? getString(R.string.bloqueoNunca) : getString(R.string.bloqueoMinutos, user.bloquearApp);
		_binding.blockButton.setText(getString(R.string.privacidadBloquear) + ": " + valor);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		for (int i = 0; i < _MINUTOS_BLOQUEO.length; i++)
		{
			int minutos = _MINUTOS_BLOQUEO[i];
			// Item id equals the minutes and order equals the array index, so the menu lists 0, 1,
			// 5, 15, 60 in that order.
			menu.add(0, minutos, i, minutos == 0 ? getString(R.string.bloqueoNunca) : getString(R.string.bloqueoMinutos, minutos));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int minutos = item.getItemId();
		if (minutos == 0)
		{
			// Clearing the password as well means the next non-zero choice must set a new one
			// through PwdAcceso.
			user.bloquearApp = 0;
			user.pwdBloqueo = null;
			mostrarBloqueo();
		}
		else if (user.pwdBloqueo == null)
		{
			// A lock needs an access password first: PwdAcceso without comprobar stores a new one.
			_minutosPendientes = minutos;
			startActivityForResult(new Intent(this, PwdAcceso.class), _NUEVA_PWD_ACCESO);
		}
		else
		{
			// An access password already exists, so the new minutes apply at once.
			user.bloquearApp = minutos;
			mostrarBloqueo();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled PwdAcceso changes nothing; for a new password, the pending minutes are
		// simply dropped.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == _PWD_ACCESO)
			_binding.blockButton.showContextMenu();
		else if (requestCode == _NUEVA_PWD_ACCESO)
		{
			// The password was stored, so the minutes saved before the round trip now take effect.
			user.bloquearApp = _minutosPendientes;
			mostrarBloqueo();
		}
	}

	@Override
	protected void onStop()
	{
		// Runs on every stop, even with no change, because the switches and lock write straight
		// into user.
		LocalStorageServices.localStorage().persistePerfil();
		WebServiceServices.Web().actualizaPerfilAsync();
		super.onStop();
	}
}

/*
 * Loads the stored profile into a Binding of three views and shows its photo or a default
 * drawable. The photo is registered for a two-item context menu. "Change" picks an image through
 * ACTION_GET_CONTENT, copies it into perfil.jpg in the app files directory, and stores and
 * persists the path at once. "Remove" clears the path and persists. Name and status are compared
 * with the profile only in onStop; if either changed, both are persisted locally and then sent to
 * the server.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ImageService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ui.BaseActivity;

/**
 * Profile: photo (its context menu changes or removes it), name and status. Changes are saved when
 * the screen stops.
 */
public class Perfil extends BaseActivity
{
	/**
	 * Request code for the image picker; onActivityResult ignores any other code.
	 */
	private static final int _ELEGIR_FOTO = 1;

	public static final class Binding
	{
		public ImageView profileImage;
		public EditText nameInput;
		public EditText statusInput;
	}

	private final Binding _binding = new Binding();
	private PerfilModel _perfil;

	/**
	 * Exposes the bound views to code outside the activity, such as its click listeners.
	 */
	public Binding getBinding()
	{
		return _binding;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perfil);
		setTitle(R.string.tituloPerfil);
		_perfil = Services.registro().getPerfil();
		_binding.profileImage = (ImageView) findViewById(R.id.fotoPerfil);
		_binding.nameInput = (EditText) findViewById(R.id.textoNombrePerfil);
		_binding.statusInput = (EditText) findViewById(R.id.textoEstadoPerfil);
		_binding.nameInput.setText(_perfil.nombre);
		_binding.statusInput.setText(_perfil.estado);
		mostrarFoto();
		registerForContextMenu(_binding.profileImage);
		_binding.profileImage.setOnClickListener(new PerfilMenuClickListener(this));
	}

	private void mostrarFoto()
	{
		// Falls back to the default drawable when there is no path or the file is no longer on
		// disk.
		if (_perfil.foto != null && new File(_perfil.foto).exists())
			ImageService.presentarFotoContacto(_perfil.foto, _binding.profileImage);
		else
			_binding.profileImage.setImageResource(R.drawable.foto);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Item ids are 1 and 2; onContextItemSelected treats id 1 as change and every other id as
		// remove.
		menu.add(0, 1, 0, R.string.perfilCambiarFoto);
		menu.add(0, 2, 1, R.string.perfilEliminarFoto);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), _ELEGIR_FOTO);
		else
		{
			// Only the stored path is cleared; the copied file is not deleted here.
			_perfil.foto = null;
			LocalStorageServices.localStorage().persistePerfil();
			mostrarFoto();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != _ELEGIR_FOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		// A fixed name, so each new pick overwrites the previous copy.
		File fichero = new File(getFilesDir(), "perfil.jpg");
		try
		{
			InputStream in = getContentResolver().openInputStream(data.getData());
			FileOutputStream out = new FileOutputStream(fichero);
			byte[] buffer = new byte[8192];
			int leidos;
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			while ((leidos = in.read(buffer)) > 0)
				out.write(buffer, 0, leidos);
			in.close();
			out.close();
			// The path is stored only after the copy completes; if anything throws, the old path
			// stays and the error is logged.
			_perfil.foto = fichero.getAbsolutePath();
			LocalStorageServices.localStorage().persistePerfil();
			mostrarFoto();
		}
		catch (Exception e)
		{
			Services.logger().registrarExcepcion(e);
		}
	}

	@Override
	protected void onStop()
	{
		String nombre = _binding.nameInput.getText().toString();
		String estado = _binding.statusInput.getText().toString();
		// Stored nulls compare as empty text, so an empty field over a null value is not a change.
		// For example, nombre null with an empty field gives "" equals "", so nothing is saved.
		if (!nombre.equals(_perfil.nombre == null ? "" : _perfil.nombre) || !estado.equals(_perfil.estado == null ? "" : _perfil.estado))
		{
			_perfil.nombre = nombre;
			_perfil.estado = estado;
			LocalStorageServices.localStorage().persistePerfil();
			// The server update runs only on a real change, after the local persist.
			WebServiceServices.Web().actualizaPerfilAsync();
		}
		super.onStop();
	}
}

/*
 * Shows the delete-account layout and gives its button to EliminarCuentaClickListener, along with
 * a holder for the password field.
 */
package com.QuariMex.pulpiandroid;

import android.os.Bundle;
import android.widget.EditText;

import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

/**
 * Delete account: the user confirms with the account password (EliminarCuentaClickListener).
 */
public class EliminarCuenta extends BaseActivity
{
	public static final class ConfirmacionViewHolder
	{
		public final EditText passwordField;

		/**
		 * Finds the field once at construction, so it must be built after setContentView, as
		 * onCreate does.
		 */
		public ConfirmacionViewHolder(EliminarCuenta screen)
		{
			passwordField = (EditText) screen.findViewById(R.id.textoPwdEliminarCuenta);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eliminar_cuenta);
		setTitle(R.string.tituloEliminarCuenta);
		// The holder is built here, after the layout is set.
		findViewById(R.id.botonEliminarCuenta).setOnClickListener(new EliminarCuentaClickListener(this, new ConfirmacionViewHolder(this)));
	}
}

package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

/**
 * Saves the edited contact name and finishes with the contact id as result.
 */
public final class ContactSaveClickListener implements View.OnClickListener {
    public final ContactosEditar editar;

    public ContactSaveClickListener(ContactosEditar editar) {
        this.editar = editar;
    }

    @Override
    public final void onClick(View view) {
        ContactosEditar.contacto.nombre = editar.nombre.getText().toString();
        ContactoModel contact = ContactosEditar.contacto;
        // Updates the name column of the local row (a group's row when tipoGrupo > 0), tells the
        // change listener and logs any failure.
        LocalStorageServices.DatabaseService().guardarEdicionContacto(contact);
        editar.setResult(ContactosEditar.contacto.id);
        editar.finish();
    }
}

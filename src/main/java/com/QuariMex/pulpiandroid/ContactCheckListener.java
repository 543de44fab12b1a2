/*
 * Checkbox handler for the contact picker list. It keeps the activity's map of selected contacts,
 * keyed by contact id, in step with each checkbox and rewrites the counter text as the selected
 * count out of the _MAX_INTEGRANTES limit. The contact is read from the checkbox tag, so each box
 * must be tagged with its ContactoModel before this listener fires.
 */
package com.QuariMex.pulpiandroid;

import android.widget.CompoundButton;

import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokappschool.R;

/**
 * Adds or removes a contact from the selection when its checkbox changes.
 * At most 500 contacts can be selected; the counter text is updated on each change.
 */
public final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ContactosActivity.ContactosArrayAdapter parent;
    public final ContactosActivity.ContactosArrayAdapter.Holder holder;

    public ContactCheckListener(ContactosActivity.ContactosArrayAdapter adapter, ContactosActivity.ContactosArrayAdapter.Holder holder) {
        this.parent = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ContactoModel contact = (ContactoModel) buttonView.getTag();
        if (isChecked) {
            // Below the limit the contact is put by id, so ticking an id already present leaves
            // the count unchanged.
            if (parent.contactos._hashSeleccionados.size() < parent.contactos._MAX_INTEGRANTES) {
                parent.contactos._hashSeleccionados.put(contact.id, contact);
                parent.contactos._agregarContactos.setText(
                    String.format(parent.contactos.getResources().getString(R.string.textoAgregarContactosContador),
                        Integer.toString(parent.contactos._hashSeleccionados.size()), Integer.toString(parent.contactos._MAX_INTEGRANTES)));
            } else if (parent.contactos._hashSeleccionados.get(contact.id, null) == null) {
                // At the limit a new contact's box is unchecked again, which calls this listener
                // with false and takes the removal branch below; with a limit of 500 and 500
                // chosen, a 501st tick is undone this way.
                holder.check.setChecked(false);
            }
        } else {
            // Unchecking removes by id and shows the new count, so dropping one of four selected
            // contacts shows 3 out of the limit.
            parent.contactos._hashSeleccionados.remove(contact.id);
            parent.contactos._agregarContactos.setText(
                String.format(parent.contactos.getResources().getString(R.string.textoAgregarContactosContador),
                    Integer.toString(parent.contactos._hashSeleccionados.size()), Integer.toString(parent.contactos._MAX_INTEGRANTES)));
        }
    }
}

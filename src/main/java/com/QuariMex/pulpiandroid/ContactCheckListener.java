package com.QuariMex.pulpiandroid;

import android.widget.CompoundButton;

import com.QuariMex.tokappschool.R;

import model.Contact;

/**
 * Adds or removes a contact from the selection when its checkbox changes.
 * At most 500 contacts can be selected; the counter text is updated on each change.
 */
public final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Contactos.ContactsAdapter parent;
    public final Contactos.ContactsAdapter.ViewHolder holder;

    public ContactCheckListener(Contactos.ContactsAdapter adapter, Contactos.ContactsAdapter.ViewHolder holder) {
        this.parent = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Contact contact = (Contact) buttonView.getTag();
        if (isChecked) {
            if (parent.contactos.selectedContacts.size() < 500) {
                parent.contactos.selectedContacts.put(contact.id, contact);
                parent.contactos.selectionCounter.setText(
                    String.format(parent.contactos.getResources().getString(R.string.textoAgregarContactos),
                        Integer.toString(parent.contactos.selectedContacts.size()), Integer.toString(500)));
            } else if (parent.contactos.selectedContacts.get(contact.id, null) == null) {
                holder.checkBox.setChecked(false);
            }
        } else {
            parent.contactos.selectedContacts.remove(contact.id);
            parent.contactos.selectionCounter.setText(
                String.format(parent.contactos.getResources().getString(R.string.textoAgregarContactos),
                    Integer.toString(parent.contactos.selectedContacts.size()), Integer.toString(500)));
        }
    }
}

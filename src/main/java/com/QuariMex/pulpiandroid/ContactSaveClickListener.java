package com.QuariMex.pulpiandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import data.CardDatabase;
import db.ContactsDatabase;
import db.DatabaseHolder;
import errors.ErrorLogger;
import locator.ServiceLocator;
import model.Contact;
import services.Listener;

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
        editar.contact.name = editar.getBinding().nameInput.getText().toString();
        ServiceLocator.getContactService();
        Contact contact = editar.contact;
        ContactsDatabase database = ((DatabaseHolder) CardDatabase.getDatabaseHolder()).helper;
        synchronized (database) {
            SQLiteDatabase writableDatabase = null;
            try {
                if (contact.serverId > 0) {
                    database.updateSyncedContact(contact);
                } else {
                    // Only the name column of the local row is updated
                    writableDatabase = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("nombre", contact.name);
                    writableDatabase.update("contactos", values, "id=?", new String[]{"" + contact.id});
                    writableDatabase.close();
                    Listener<Void> changeListener = database.changeListener;
                    if (changeListener != null) {
                        changeListener.onResult(null);
                    }
                }
            } catch (Exception e) {
                if (writableDatabase != null) {
                    writableDatabase.close();
                }
                ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
            }
        }
        editar.setResult(editar.contact.id);
        editar.finish();
    }
}

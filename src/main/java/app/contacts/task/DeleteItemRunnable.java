/*
 * Runnable that deletes one contact item on the server and then from the local database.
 */
package app.contacts.task;

import java.util.ArrayList;

import app.api.ApiFactory;
import app.database.CardDatabase;
import app.remote.ApiClient;

import model.ContactItem;

public final class DeleteItemRunnable implements Runnable {
    public final ContactItem item;

    public DeleteItemRunnable(ContactItem contactItem) {
        this.item = contactItem;
    }

    @Override
    public final void run() {
        try {
            ApiClient apiClient = (ApiClient) ApiFactory.api();
            ContactItem contactItem = this.item;
            apiClient.getClass();
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(Integer.valueOf(contactItem.id));
            // The local row is deleted only if the server call returns without throwing; otherwise
            // the local row stays.
            apiClient.deleteContacts(ids, false);
            CardDatabase.getHelper().deleteById(this.item.id);
        } catch (Exception e) {
            // failures are ignored
        }
    }
}

/*
 * Wraps a ContactListener so that each contact delivered on success is first cached in the
 * ContactRepository and then forwarded; errors are only forwarded.
 */
package app.contacts.task;

import com.QuariMex.pulpiandroid.ContactListener;

import app.callback.Callback;
import app.database.CardDatabase;
import app.storage.ContactRepository;

import model.ContactInfo;

public final class ContactCallback implements Callback {
    public final Callback callback;

    public ContactCallback(ContactListener contactListener) {
        this.callback = contactListener;
    }

    @Override
    public final void onSuccess(Object contact) {
        // The result must be a ContactInfo; the cast throws otherwise, before anything is cached.
        ContactInfo contactInfo = (ContactInfo) contact;
        ((ContactRepository) CardDatabase.getContactRepository()).cacheContact(contactInfo);
        // A null listener is allowed: the contact is still cached.
        if (this.callback != null) {
            this.callback.onSuccess(contactInfo);
        }
    }

    @Override
    public final void onError(Exception exception) {
        if (this.callback != null) {
            this.callback.onError(exception);
        }
    }
}

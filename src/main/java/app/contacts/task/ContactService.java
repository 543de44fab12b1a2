/*
 * Carries out contact and group operations by combining local SQLite work through CardDatabase's
 * repositories with server calls through the ApiClient from ApiFactory. Most methods that change
 * data write locally first and then start an AsyncTask on the thread pool or a new Thread for the
 * server side, so they return before the server answers and results reach the given listeners from
 * those tasks. fetchContacts and searchContact instead wait for postRequest on the caller's
 * thread.
 */
package app.contacts.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.ContactListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.api.ApiFactory;
import app.callback.ContactOperations;
import app.callback.Listener;
import app.config.ConfigProvider;
import app.database.CardDatabase;
import app.errors.EmptySearchException;
import app.errors.InvalidEmailException;
import app.errors.InvalidPhoneException;
import app.errors.MalformedEmailException;
import app.errors.PermissionException;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.payment.PaymentCleanupTask;
import app.payment.PaymentHelper;
import app.remote.ApiClient;
import app.remote.ContactFetchTask;
import app.remote.ContactSearchRunnable;
import app.remote.ContactStatusTask;
import app.remote.GroupPhotoTask;
import app.remote.PendingFlagRunnable;
import app.server.ApiException;
import app.service.ApiFacade;
import app.storage.ContactDatabase;
import app.storage.ContactIdComparator;
import app.storage.ContactNameComparator;
import app.storage.ContactRepository;
import app.ui.GroupInfo;
import app.validation.EmailValidator;

import model.ContactInfo;

public final class ContactService implements ContactOperations {
    public final void loadStatus(int contactId, int status, Listener<Boolean> callback) {
        ((ContactRepository) CardDatabase.getContactRepository()).updateStatus(contactId, status);
        ApiClient apiClient = (ApiClient) ApiFactory.api();
        apiClient.getClass();
        new ContactStatusTask(apiClient, contactId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void sendToContact(ContactInfo contact, ContactListener listener) {
        ApiFacade api = ApiFactory.api();
        // Wrapping the listener means a fetched contact is cached locally before the listener sees
        // it.
        ContactCallback callback = new ContactCallback(listener);
        ApiClient apiClient = (ApiClient) api;
        apiClient.getClass();
        new ContactFetchTask(apiClient, contact, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void updateGroupPhoto(int groupId, GroupInfo group, String photo) {
        ContactDatabase db = ((ContactRepository) CardDatabase.getContactRepository()).database;
        // Locks the ContactDatabase object, not the CardDatabase helper that clearContactHashes
        // locks.
        synchronized (db) {
            SQLiteDatabase writeDb = null;
            try {
                writeDb = db.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("foto", photo);
                writeDb.update("grupos", cv, "id=?", new String[]{"" + groupId});
                writeDb.close();
                // The database listener is told of the change, with a null result, only after a
                // successful write.
                if (db.listener != null) {
                    db.listener.onResult(null);
                }
            } catch (Exception exception) {
                if (writeDb != null) {
                    writeDb.close();
                }
                ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            }
        }

        // The server update is started even when the local write failed and was only logged.
        ApiClient apiClient = (ApiClient) ApiFactory.api();
        apiClient.getClass();
        new GroupPhotoTask(groupId, group, apiClient, photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void setPendingFlag(int groupId, boolean pending, Listener<Boolean> callback) throws PermissionException {
        // Offline is reported as a PermissionException before any thread starts, so the callback
        // is not invoked then.
        if (ApplicationService.isOffline()) {
            throw new PermissionException();
        }

        ApiClient apiClient = (ApiClient) ApiFactory.api();
        apiClient.getClass();
        PendingFlagRunnable runnable = new PendingFlagRunnable(apiClient, groupId, pending, callback);
        new Thread(runnable).start();
    }

    public final void initLocalCleanup(Listener<ContactInfo> listener) {
        try {
            // Tables are cleared on every call; a failure only prints a stack trace.
            CardDatabase.getHelper().clearTables();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (ConfigProvider.paymentHelper == null) {
            ConfigProvider.paymentHelper = new PaymentHelper();
        }

        ConfigProvider.paymentHelper.getClass();
        // runs only once per process
        boolean cleanupNeeded = !PaymentHelper.initialized;
        // The flag is set before the cleanup below, so on later calls the block is skipped and
        // their listener is never handed to any task.
        PaymentHelper.initialized = true;

        if (cleanupNeeded) {
            SharedPreferences prefs = ApplicationService.context.getSharedPreferences("limpieza", 0);
            // A missing preferences object or a false "limpio" flag leads to a second clear; the
            // flag is not written here.
            boolean isEmpty = prefs == null || !prefs.getBoolean("limpio", false);

            if (isEmpty) {
                try {
                    CardDatabase.getHelper().clearTables();
                } catch (Exception exception) {
                    ErrorLogger logger = (ErrorLogger) ServiceLocator.getErrorLogger();
                    exception.toString();
                    logger.getClass();
                    Context context = ApplicationService.context;
                }
            }

            // The cleanup task starts whether or not the preference asked for the extra clear.
            new PaymentCleanupTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public final ContactInfo findContactById(int contactId) {
        ContactInfo contact;
        // The first matching entry is returned; an empty list gives null.
        ArrayList<ContactInfo> contacts = ((ContactRepository) CardDatabase.getContactRepository()).database.queryContacts(contactId, false, false, false);
        if (contacts.size() != 0) {
            contact = (ContactInfo) contacts.get(0);
        } else {
            contact = null;
        }

        return contact;
    }

    public final ArrayList<ContactInfo> listContacts(boolean includeGroups) {
        ContactRepository repo = (ContactRepository) CardDatabase.getContactRepository();
        ContactDatabase db = repo.database;
        ArrayList<ContactInfo> result;

        synchronized (db) {
            synchronized (db) {
                // Group contacts are appended before sorting, so both kinds come back in one list
                // ordered by name.
                ArrayList<ContactInfo> contacts = db.queryContacts(0, false, false, false);
                if (includeGroups) {
                    contacts.addAll(db.queryGroupContacts(0, false));
                }

                Collections.sort(contacts, new ContactNameComparator());
                result = contacts;
            }
        }

        return result;
    }

    public final ArrayList<ContactInfo> listAllContacts() {
        ContactRepository repo = (ContactRepository) CardDatabase.getContactRepository();
        ContactDatabase db = repo.database;
        ArrayList<ContactInfo> result;

        synchronized (db) {
            // Unlike listContacts, this always includes group contacts, passes true as the first
            // flag and orders by id.
            ArrayList<ContactInfo> contacts = db.queryContacts(0, true, false, false);
            contacts.addAll(db.queryGroupContacts(0, true));
            Collections.sort(contacts, new ContactIdComparator());
            result = contacts;
        }

        return result;
    }

    public final void fetchContacts(ArrayList<Integer> ids) {
        // An empty id list sends nothing and leaves the repository untouched.
        if (ids.size() == 0) {
            return;
        }

        ApiClient apiClient = (ApiClient) ApiFactory.api();
        apiClient.getClass();
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        ContentValues params = new ContentValues();
        // Ids go out as one comma-separated string, e.g. [3, 8, 15] becomes "3,8,15".
        params.put("ids", org.apache.commons.lang3.StringUtils.join(ids, ','));

        // Contacts parsed before a failure are kept, and saveContacts still runs after the catch
        // with that partial or empty list.
        try {
            JSONObject response = apiClient.postRequest("c=Contactos&a=GetContactos", params, null);
            // A non-zero error code becomes an ApiException carrying the code, which the catch
            // below logs.
            if (response.getInt("error") != 0) {
                throw new ApiException("Enviando mensaje: " + response.getInt("error"));
            }

            org.json.JSONArray contactsArray = response.getJSONArray("getcontactos");
            for (int i = 0; i < contactsArray.length(); i++) {
                contacts.add(ApiClient.parseContact(contactsArray.getJSONObject(i)));
            }
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
        }

        ((ContactRepository) CardDatabase.getContactRepository()).saveContacts(contacts);
    }

    public final ContactInfo searchContact(String username, String phone, String email) throws Exception, InvalidPhoneException, InvalidEmailException, MalformedEmailException {
        // All three fields empty is rejected before any validation or request.
        if (username.equals("") && phone.equals("") && email.equals("")) {
            throw new EmptySearchException();
        }

        if (!phone.equals("")) {
            ServiceLocator.getValidator().getClass();
            // Phones shorter than 9 characters fail at once.
            if (phone.length() < 9) {
                throw new InvalidPhoneException();
            }

            // A 9-character phone only needs a leading digit; longer ones need a '+' or digit,
            // then a digit, then at least 10 more characters, so 10 or 11 characters never pass.
            // For example "+34612345678" (12 characters) matches.
            Pattern pattern = phone.length() == 9 ? Pattern.compile("^[0-9].") : Pattern.compile("^[+0-9][0-9].{10,14}");
            if (!pattern.matcher(phone).find()) {
                throw new InvalidPhoneException();
            }
        }

        if (!email.equals("")) {
            ServiceLocator.getValidator().getClass();
            // The return value of validate is ignored, so only an exception from it can stop the
            // search.
            EmailValidator.validate(email);
        }

        ApiClient apiClient = (ApiClient) ApiFactory.api();
        apiClient.getClass();
        ContactInfo contact;
        // Empty strings are still sent for the fields the caller left blank.
        ContentValues args = new ContentValues(3);
        args.put("username", username);
        args.put("telefono", phone);
        args.put("mail", email);

        try {
            JSONObject response = apiClient.postRequest("c=Contactos&a=BuscarContacto", args, null);
            if (response.getInt("error") != 0) {
                throw new ApiException(response.getString("msg"));
            }

            ContactInfo info = new ContactInfo();
            // A missing buscarcontacto object or a null id yields a ContactInfo with id 0, the
            // not-found result the caller receives.
            if (!response.isNull("buscarcontacto") && !response.getJSONObject("buscarcontacto").isNull("id")) {
                info = ApiClient.parseContact(response.getJSONObject("buscarcontacto"));
            } else {
                info.id = 0;
            }

            contact = info;
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            // Errors are logged and rethrown, so the caller sees the ApiException with the
            // server's msg.
            throw exception;
        }

        SessionManager session = (SessionManager) ServiceLocator.getSessionManager();
        // A found contact is cached unless its id is 0 or equals the user's own profileId.
        if (contact.id != session.getProfile().profileId && contact.id != 0) {
            ((ContactRepository) CardDatabase.getContactRepository()).cacheContact(contact);
        }

        return contact;
    }

    public final void clearContactHashes() {
        ContactRepository repo = (ContactRepository) CardDatabase.getContactRepository();
        repo.getClass();
        SQLiteDatabase db = null;
        SQLiteOpenHelper helper = CardDatabase.getHelper();

        synchronized (helper) {
            try {
                db = helper.getWritableDatabase();
                // One statement clears every contact's hash, under the shared helper lock.
                db.execSQL("UPDATE contactos SET hash = NULL");
                db.close();
            } catch (Exception exception) {
                if (db != null) {
                    db.close();
                }
                ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            }
        }
    }

    public final void fetchContactsAsync(Listener<ContactInfo> listener) {
        ApiFacade api = ApiFactory.api();
        ContactFetchListener fetchListener = new ContactFetchListener(listener);
        ApiClient apiClient = (ApiClient) api;
        apiClient.getClass();
        // The search runs on a new thread; ContactFetchListener wraps the caller's listener.
        new Thread(new ContactSearchRunnable(apiClient, fetchListener)).start();
    }
}

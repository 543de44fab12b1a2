/*
 * Runnable that stores values[0] as the profile's selectedValue, sends the profile to the server,
 * restarts the session and passes the server's reply to the listener.
 */
package app.contacts.task;

import app.api.ApiFactory;
import app.callbacks.Listener;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.remote.ApiClient;

public final class RemoteStringRunnable implements Runnable {
    public final SessionManager manager;
    public final Listener<String> listener;
    public final String[] values;

    public RemoteStringRunnable(SessionManager manager, Listener<String> listener, String[] values) {
        this.manager = manager;
        this.listener = listener;
        this.values = values;
    }

    @Override
    public final void run() {
        try {
            // The profile is changed before the request and keeps the new value if the request
            // fails; every failure reaches the listener as an empty string.
            this.manager.getProfile().selectedValue = this.values[0];
            String reply = ((ApiClient) ApiFactory.api()).updateProfile(this.manager.getProfile());
            this.manager.restartSession();
            this.listener.onResult(reply);
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            this.listener.onResult("");
        }
    }
}

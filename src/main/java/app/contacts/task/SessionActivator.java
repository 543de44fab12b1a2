/*
 * Background job that activates a session token through the API client and sets the shared
 * SessionManager.sessionStarted flag. It then reports to the listener: null on success, or the
 * caught exception on failure.
 */
package app.contacts.task;

import app.api.ApiFacade;
import app.callbacks.Listener;
import app.factory.ApiFactory;
import app.remote.ApiClient;

public final class SessionActivator implements Runnable {
    public final String token;
    public final Listener listener;

    public SessionActivator(String token, Listener listener) {
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ApiFacade apiService = ApiFactory.getApiFacade();
            String sessionToken = token;
            ((ApiClient) apiService).activateSession(sessionToken);
            // Set only after activation returns without throwing, so a failed call leaves the flag
            // as it was.
            SessionManager.sessionStarted = true;
            if (listener != null) {
                listener.onResult(null);
            }
        } catch (Exception exception) {
            if (listener != null) {
                listener.onResult(exception);
            }
        }
    }
}

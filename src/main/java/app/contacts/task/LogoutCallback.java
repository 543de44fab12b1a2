/*
 * Runs the local logout steps once a logout request succeeds: it marks the stored profile's sync
 * state through the session, clears the logged-in flag, empties the profile repository and drops
 * the configured country code, then notifies the wrapped listener with null. An error only goes to
 * the wrapped listener, and no local state changes.
 */
package app.contacts.task;

import app.callbacks.Callback;
import app.config.ConfigProvider;
import app.data.CardDatabase;
import app.logging.ErrorLogger;
import app.profile.ProfileRepository;
import app.services.ServiceLocator;
import com.QuariMex.pulpiandroid.LogoutListener;

public final class LogoutCallback implements Callback {

    public final Callback callback;
    public final SessionManager session;

    public LogoutCallback(SessionManager session, LogoutListener callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object user) {
        // A failure here is logged and logout goes on. This step runs before the repository is
        // cleared because it reads the stored profile.
        try {
            session.resetSyncState();
        } catch (Exception e) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
        }

        session.clearRemoteState();

        ProfileRepository profileRepo = ( ProfileRepository) CardDatabase.getRepository();
        profileRepo.clear();

        ConfigProvider.getAppConfig().countryCode = null;

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onError(Exception error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}

package app.contacts.task;

import app.api.ApiFactory;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.remote.ApiClient;

/**
 * Stores values[0] as selectedValue, sends the profile, restarts the session, then passes the
 * server reply on. values needs at least one element.
 */
public final class RemoteStringRunnable implements Runnable {
    public final ProfileFetch outerTask;
    public final String[] values;

    public RemoteStringRunnable(ProfileFetch profileFetch, String[] stringArr) {
        this.outerTask = profileFetch;
        this.values = stringArr;
    }

    @Override
    public final void run() {
        try {
            this.outerTask.fetcher.manager.getProfile().selectedValue = this.values[0];
            String updateProfile = ((ApiClient) ApiFactory.api()).updateProfile(this.outerTask.fetcher.manager.getProfile());
            this.outerTask.fetcher.manager.restartSession();
            this.outerTask.listener.onResult(updateProfile);
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            // Any failure, including an empty array, reaches the listener as "".
            this.outerTask.listener.onResult("");
        }
    }
}

/*
 * Background job that fetches a user profile by id through the API client. It always hands a
 * result to the listener: the profile on success, or null after a logged failure.
 */
package app.contacts.task;

import app.api.ApiFacade;
import app.callbacks.Listener;
import app.factory.ApiFactory;
import app.logging.ErrorLogger;
import app.remote.ApiClient;
import app.services.ServiceLocator;
import model.UserProfile;

public final class UserFetcher implements Runnable {
    public final String id;
    public final Listener listener;

    public UserFetcher(String id, Listener listener) {
        this.id = id;
        this.listener = listener;
    }

    @Override
    public void run() {
        UserProfile p = null;
        try {
            ApiFacade apiService = ApiFactory.getApiFacade();
            String userId = id;
            p = ((ApiClient) apiService).fetchUserProfile(userId);
        } catch (Exception e) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
        }
        // Called without a null check, so a listener must be supplied.
        listener.onResult(p);
    }
}

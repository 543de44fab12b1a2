/*
 * Runnable that gets the web URL for the current profile from the server and hands it to the
 * listener, falling back to a built-in URL.
 */
package app.contacts.task;

import app.api.ApiFactory;
import app.callback.Listener;
import app.constants.Constants;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.remote.ApiClient;
import app.ui.WebUrlListener;

import model.UserProfile;

public final class WebUrlRunnable implements Runnable {
    public final Listener<String> callback;

    public WebUrlRunnable(WebUrlListener listener) {
        this.callback = listener;
    }

    @Override
    public final void run() {
        UserProfile profile = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
        // Without a profile the listener is never called.
        if (profile != null) {
            ApiClient apiClient = (ApiClient) ApiFactory.api();
            apiClient.getClass();
            String url;
            try {
                url = apiClient.getWebInfo(profile).getString("urlweb");
            } catch (Exception e) {
                ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
                // Any failure, including a missing urlweb key, yields the first entry of
                // Constants.WEB_URLS.
                url = Constants.WEB_URLS[0];
            }

            this.callback.onResult(url);
        }
    }
}

/*
 * Background job that fetches the remote key, caches it in SessionManager.cachedKey and passes it
 * to the callback. On failure it logs, passes an empty string and leaves the cache unchanged.
 */
package app.contacts.task;

import app.callbacks.Listener;
import app.factory.ApiFactory;
import app.logging.ErrorLogger;
import app.remote.ApiClient;
import app.services.ServiceLocator;

public final class UserNameFetcher implements Runnable {
    public final Listener callback;

    public UserNameFetcher(Listener callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String key = ((ApiClient) ApiFactory.getApiFacade()).fetchRemoteKey();
            // The key is cached before the callback runs, so a loadCachedKey call made from the
            // callback already sees it.
            SessionManager.cachedKey = key;
            callback.onResult(key);
        } catch (Exception e) {
            ((ErrorLogger)  ServiceLocator.getErrorLogger()).log(e);
            callback.onResult("");
        }
    }
}

/*
 * Runnable that asks the server through ApiClient.fetchSchool with the two given strings and the
 * fixed type "school", and hands the result to the listener.
 */
package app.contacts.task;

import app.api.ApiFactory;
import app.callback.Listener;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.remote.ApiClient;
import app.school.SchoolResultListener;

public final class SchoolQueryRunnable implements Runnable {
    public final String first;
    public final String second;
    public final String type;
    public final Listener<String> callback;

    public SchoolQueryRunnable(String first, String second, SchoolResultListener listener) {
        this.first = first;
        this.second = second;
        this.type = "school";
        this.callback = listener;
    }

    @Override
    public final void run() {
        try {
            this.callback.onResult(((ApiClient) ApiFactory.api()).fetchSchool(this.first, this.second, this.type));
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            // Failures are logged and reported as an empty string, so the listener also hears
            // about them.
            this.callback.onResult("");
        }
    }
}

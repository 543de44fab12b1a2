/*
 * Saves the user's group and subscription choices to the server in the background and reports the
 * outcome to an optional listener. doInBackground joins both id lists into comma-separated strings
 * and sends them with the guardarSuscripciones request. It records the outcome in the success
 * field, which the worker thread writes and onPostExecute later reads on the UI thread to pass to
 * the listener.
 */
package app.remote;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import app.callbacks.Listener;
import app.core.ServiceLocator;
import app.errors.ApiException;
import app.listeners.SubscriptionCallback;
import app.logging.ErrorLogger;

public final class SaveSubscriptionsTask extends AsyncTask {

    public final ApiClient api;
    public final ArrayList groupIds;
    public final ArrayList subscriptionIds;
    public final Listener callback;
    /**
     * Set only in doInBackground; true after a zero error code, false after any exception.
     */
    public Boolean success;

    public SaveSubscriptionsTask(ApiClient api, ArrayList groupIds, ArrayList subscriptionIds, SubscriptionCallback subscriptionCallback) {
        this.api = api;
        this.groupIds = groupIds;
        this.subscriptionIds = subscriptionIds;
        this.callback = subscriptionCallback;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        try {
            ContentValues contentValues = new ContentValues();
            // Example: group ids [3, 7] become "3,7"; an empty list gives an empty string.
            contentValues.put("gru", StringUtils.join(groupIds, ','));
            contentValues.put("sus", StringUtils.join(subscriptionIds, ','));
            JSONObject response = api.request("c=Grupos&a=guardarSuscripciones", contentValues, null);
            int errorCode = response.getInt("error");
            if (errorCode != 0) {
                throw new ApiException("Guardando sucripciones: " + response.getInt("error"));
            }
            success = Boolean.TRUE;
        } catch (Exception e) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
            success = Boolean.FALSE;
        }
        // The outcome travels in the success field, not in the task result.
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        Listener listener = this.callback;
        // A task built with a null callback still saves, but reports nothing.
        if (listener != null) {
            listener.onResult(this.success);
        }
    }
}

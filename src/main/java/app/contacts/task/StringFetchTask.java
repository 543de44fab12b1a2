/*
 * AsyncTask that fetches a string for query on a background thread and delivers it to the listener
 * on the main thread.
 */
package app.contacts.task;

import android.os.AsyncTask;

import app.api.ApiFactory;
import app.callback.Listener;
import app.remote.ApiClient;
import app.ui.FetchResultListener;

public final class StringFetchTask extends AsyncTask<Void, Void, String> {

    public final String query;
    public final Listener<String> callback;

    public StringFetchTask(String query, FetchResultListener listener) {
        this.query = query;
        this.callback = listener;
    }

    @Override
    public final String doInBackground(Void... params) {
        try {
            return ((ApiClient) ApiFactory.api()).fetchString(this.query);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public final void onPostExecute(String result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}

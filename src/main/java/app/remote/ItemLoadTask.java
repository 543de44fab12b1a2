/*
 * Pages through items from CommentService in the background and streams each one to a listener as
 * it is read. doInBackground requests pages 0, 1, 2 and so on. It publishes items within minValue
 * of the session, or every item when a filter text is set. Unless the task is cancelled or a
 * publish throws, it ends by publishing a null item. onPostExecute clears the static
 * CommentService.loadTask reference, so that field only tracks a task that is still running.
 */
package app.remote;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import app.callbacks.Listener;
import app.core.ServiceLocator;
import app.listeners.ItemCallback;
import app.logging.ErrorLogger;
import model.ListItem;
import model.Session;

public final class ItemLoadTask extends AsyncTask {

    public final CommentService service;
    public Session session;
    public int minValue;
    public Listener<ListItem> listener;
    public int pageSize;
    public String filter;

    public ItemLoadTask(CommentService commentService, Session session, int minValue, int pageSize, String filter, ItemCallback itemCallback) {
        this.service = commentService;
        this.session = session;
        this.minValue = minValue;
        this.listener = itemCallback;
        this.pageSize = pageSize;
        this.filter = filter;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        boolean done = false;
        // Page index passed to fetchItems; it grows by one after each full page.
        int page = 0;
        // Counts every fetched item, including those skipped by the distance check, so the 150 cap
        // limits requests rather than shown items.
        int total = 0;
        while (!done) {
            if (isCancelled()) {
                // A cancelled task returns without publishing the null end marker.
                return null;
            }
            try {
                ArrayList items = CommentService.fetchItems(this.session, this.minValue, this.pageSize, this.filter, page);
                total += items.size();
                if (items.isEmpty()) {
                    break;
                }
                Iterator iterator = items.iterator();
                // The items list is non-empty here, so done is false and the loop stops only
                // through the breaks below.
                done = !iterator.hasNext();
                while (iterator.hasNext()) {
                    if (isCancelled()) {
                        return null;
                    }
                    ListItem next = (ListItem) iterator.next();
                    // Items beyond the limit are only shown when a filter is set
                    if (!(this.session.distanceTo(next.location) <= this.minValue)) {
                        String currentFilter = this.filter;
                        if (currentFilter == null || currentFilter.equals("")) {
                            continue;
                        }
                    }
                    publishProgress(new ListItem[]{next});
                }
                // Stop after 150 items or when a page comes back short
                if (total > 150) {
                    break;
                }
                // The short-page test uses the fixed 20, not pageSize, so other page sizes change
                // when loading ends.
                if (items.size() < 20) {
                    break;
                }
            } catch (Exception e) {
                ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
                // A page that threw is logged and ends the loading, so the null item still follows.
                break;
            }
            page++;
        }
        // A null item tells the listener that loading has finished
        publishProgress(new ListItem[]{null});
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        // AsyncTask skips onPostExecute after cancellation, so a cancelled task does not clear
        // this field.
        CommentService.loadTask = null;
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // Each publishProgress call carries a single item, which the listener receives on the UI
        // thread; null means loading has ended.
        this.listener.onResult(((ListItem[]) values)[0]);
    }
}

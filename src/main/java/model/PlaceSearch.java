/*
 * Place search item that loads its data in the background. load starts a PlaceSearchTask on a new
 * thread with the comment service and this item's parentId, and PlaceResultForwarder passes the
 * result on as a BaseItem. PlaceResultCaptor also records the result as selectedFolder before
 * forwarding it.
 */
package model;

import app.callbacks.Listener;
import app.factory.ApiFactory;
import app.remote.CommentService;
import app.remote.PlaceSearchTask;
import com.QuariMex.pulpiandroid.UbicacionDataCallback;

public final class PlaceSearch extends BaseItem {

    public Folder selectedFolder;

    public String query = null;
    public String category = null;
    public int radius;

    /**
     * Both coordinates start at -1 until they are set.
     */
    public double latitude = -1;
    public double longitude = -1;

    @Override
    public void load(Listener<BaseItem> callback) {
        Listener cb = new PlaceResultForwarder(callback);
        CommentService commentService = (CommentService) ApiFactory.getCommentService();
        // The task is keyed by parentId, not by id as in Folder.
        new Thread(new PlaceSearchTask(commentService, parentId, cb)).start();
    }

    public final class PlaceResultForwarder implements Listener {

        public Listener<BaseItem> callback;

        public PlaceResultForwarder(Listener listener) {
            this.callback = listener;
        }

        @Override
        public void onResult(Object result) {
            BaseItem item = (BaseItem) result;
            if (callback != null) {
                callback.onResult(item);
            }
        }
    }

    public final class PlaceResultCaptor implements Listener {

        public Listener<BaseItem> callback;

        public PlaceResultCaptor(UbicacionDataCallback listener) {
            callback = listener;
        }

        @Override
        public void onResult(Object result) {
            BaseItem item = (BaseItem) result;
            // The result must be a Folder or null; any other BaseItem throws ClassCastException
            // before the callback runs.
            selectedFolder = (Folder) item;
            if (callback != null) {
                callback.onResult(item);
            }
        }
    }
}

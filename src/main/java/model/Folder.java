/*
 * Folder item that loads its data in the background. load starts a FolderTask on a new thread with
 * the comment service and this folder's id, and FolderResultForwarder casts the result to BaseItem
 * and passes it on. ChildrenListHandler receives a children list, stores it in this folder's
 * children field and then forwards it.
 */
package model;

import app.callbacks.Listener;
import app.factory.ApiFactory;
import app.remote.CommentService;
import app.remote.FolderTask;
import app.ui.ChildrenCallback;
import java.util.ArrayList;

final public class Folder extends BaseItem {
    public String title;
    public String description;
    public String iconUrl;

    public boolean selected;
    public int depth;
    public int childCount;
    public ArrayList<BaseItem> children;

    @Override
    public void load(Listener<BaseItem> callback) {
        // The forwarder only casts and skips a null callback, so a result that is not a BaseItem
        // throws ClassCastException on the worker thread.
        FolderResultForwarder forwarder = new FolderResultForwarder(callback);
        CommentService commentService = (CommentService)  ApiFactory.getCommentService();
        new Thread(new FolderTask(commentService, this.id, forwarder)).start();
    }

    public final class FolderResultForwarder implements Listener {

        public Listener<BaseItem> callback;

        public FolderResultForwarder(Listener callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(Object folder) {
            BaseItem item = (BaseItem) folder;
            if (callback != null) {
                callback.onResult(item);
            }
        }
    }

    public final class ChildrenListHandler implements Listener {

        public Listener<ArrayList<BaseItem>> callback;

        public ChildrenListHandler(ChildrenCallback listener) {
            callback = listener;
        }

        @Override
        public void onResult(Object result) {
            ArrayList<BaseItem> list = (ArrayList<BaseItem>) result;
            // The list is stored before forwarding, even when no callback is set.
            children = list;
            if (callback != null) {
                callback.onResult(list);
            }
        }
    }
}

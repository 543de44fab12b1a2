/*
 * Posts a user comment on a list item in the background and reports success to a Boolean listener
 * on the UI thread. doInBackground builds a form from the session profile id, the comment text and
 * either a company id or an offer id, chosen by the target's type. It then posts the form through
 * CommentService to the given endpoint. A non-zero error code, a JSON failure or any other
 * exception is logged and gives false. onPostExecute passes that result to the callback, which it
 * calls without a null check.
 */
package app.remote;

import android.content.ContentValues;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.Listener;
import app.contacts.task.SessionManager;
import app.core.ServiceLocator;
import app.errors.ApiException;
import app.listeners.BooleanCallback;
import app.logging.ErrorLogger;
import model.ListItem;
import model.UserProfile;

public final class CommentTask extends AsyncTask {

    public final CommentService service;
    public final ListItem target;
    public final String endpoint;
    public int itemId;
    public String text;
    public Listener<Boolean> callback;

    public CommentTask(CommentService commentService, int itemId, String text, BooleanCallback booleanCallback, ListItem listItem, String endpoint) {
        this.service = commentService;
        this.target = listItem;
        this.endpoint = endpoint;
        this.itemId = itemId;
        this.text = text;
        this.callback = booleanCallback;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        UserProfile profile = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
        // The capacity of 3 matches the three keys each branch puts.
        ContentValues contentValues = new ContentValues(3);
        contentValues.put("idUsuario", "" + profile.profileId);
        contentValues.put("textoComentario", this.text);
        String[] route;
        // Type 2 items are companies, everything else is an offer
        if (this.target.type == 2) {
            contentValues.put("idEmpresa", "" + this.itemId);
            // The item id goes under a different key for each route, so the key and the route must
            // change together.
            route = CommentService.companyCommentRoute;
        } else {
            contentValues.put("idOferta", "" + this.itemId);
            route = CommentService.offerCommentRoute;
        }
        try {
            // CommentService.post is static, so the service field is not used here.
            JSONObject response = CommentService.post(route, contentValues, endpoint);
            if (response.getInt("error") != 0) {
                throw new ApiException("Comentando ubicación: " + response.getInt("error"));
            }
            // The Boolean is autoboxed into the Object result that onPostExecute casts back.
            return true;
        } catch (JSONException e) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
            return false;
        } catch (ApiException apiException) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(apiException);
            return false;
        } catch (Exception exception) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(exception);
            return false;
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        // A null callback would throw here on the UI thread.
        this.callback.onResult((Boolean) result);
    }
}

/*
 * Fetches cache changes from the server and writes them to the cache store on whatever thread runs
 * it. run() takes hash values from the session profile, posts them with the getChanges request and
 * checks the error code. It then parses emoticon name/image pairs and sector items from the
 * response and passes them, with the three new hashes, to the cache store in a single update call.
 * Any exception, including a non-zero error code, is only logged, so the store then keeps its
 * previous contents.
 */
package app.remote;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.task.SessionManager;
import app.core.ServiceLocator;
import app.errors.ApiException;
import app.logging.ErrorLogger;
import model.SectorItem;
import model.UserProfile;

public final class CacheRefreshRunnable implements Runnable {

    public final ApiClient api;

    public CacheRefreshRunnable(ApiClient api) {
        this.api = api;
    }

    @Override
    public final void run() {
        ApiClient client = this.api;
        try {
            UserProfile profile = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
            ContentValues contentValues = new ContentValues();
            profile.birthDate = null;
            contentValues.put("emoticonosHash", profile.gender);
            contentValues.put("sectoresHash", profile.birthDate);
            // The request takes the two hash values put just above; the response must hold an
            // integer "error" and a "getchanges" object, or a JSONException ends the run.
            JSONObject response = client.request("c=Hash&a=getChanges", contentValues, null);
            if (response.getInt("error") != 0) {
                // Turning a non-zero code into an ApiException sends it down the same logging path
                // as parse failures.
                throw new ApiException("Actualizando caché: " + response.getInt("error"));
            }
            ArrayList<SectorItem> sectors = new ArrayList<>();
            ContentValues emoticons = new ContentValues();
            JSONObject changes = response.getJSONObject("getchanges");
            JSONArray emoticonArray = changes.getJSONArray("emoticonos");
            int index = 0;
            for (int i = 0; i < emoticonArray.length(); i++) {
                JSONObject emoticon = emoticonArray.getJSONObject(i);
                // Emoticons are keyed by name in ContentValues, so a repeated name keeps only the
                // last image.
                emoticons.put(emoticon.getString("nombre"), emoticon.getString("imagen"));
            }
            JSONArray sectorArray = changes.getJSONArray("sectores");
            while (index < sectorArray.length()) {
                JSONObject sector = sectorArray.getJSONObject(index);
                int id = sector.getInt("id");
                sectors.add(new SectorItem(sector.getString("nombre"), id, null));
                index++;
            }
            // This call comes after both arrays have been parsed in full, so a response that fails
            // partway never reaches the store.
            ServiceLocator.getCacheStore().update(changes.getString("emoticonosHash"), changes.getString("sectoresHash"), changes.getString("globalHash"), emoticons, sectors);
        } catch (Exception e) {
            ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
        }
    }
}

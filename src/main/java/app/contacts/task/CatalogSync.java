/*
 * Keeps two local lookup tables, emoticonos and sectores, in step with catalog data the caller
 * supplies, using hashes stored on the session's UserProfile to skip tables that have not changed.
 * saveCatalog compares each incoming hash with its stored profile field and rebuilds only the
 * mismatched table under a lock on the shared CardDatabase helper. Rebuilding sectores also
 * downloads each sector's picture and replaces its image with the uploader's result.
 * refreshFromServer clears the stored sector hash and starts a background CacheRefreshRunnable,
 * and does nothing while busy shows that saveCatalog is running.
 */
package app.contacts.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import app.api.ApiFactory;
import app.config.ConfigProvider;
import app.database.CardDatabase;
import app.imaging.ImageCache;
import app.locator.ServiceLocator;
import app.logging.ErrorLogger;
import app.payment.PaymentUploader;
import app.remote.ApiClient;
import app.remote.CacheRefreshRunnable;
import app.remote.CommentService;
import app.storage.ProfileRepository;
import app.text.TextBuilder;

import model.SectorItem;
import model.UserProfile;

public final class CatalogSync {
    /**
     * True for the whole of saveCatalog; refreshFromServer checks it and returns without doing
     * anything while it is set.
     */
    public boolean busy = false;

    /**
     * emoticonsHash is compared with profile.gender and sectorsHash with profile.birthDate. Each
     * mismatch rebuilds one table: emoticonos from emoticons, sectores from sectors. globalHash
     * becomes cacheKey only if something was rebuilt.
     */
    public final void saveCatalog(String emoticonsHash, String sectorsHash, String globalHash, ContentValues emoticons, ArrayList<SectorItem> sectors) {
        this.busy = true;
        UserProfile profile = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
        // cacheKey is cleared and the profile refreshed before any table is touched; it only
        // receives globalHash again at the end, and only after at least one rebuild.
        profile.cacheKey = null;
        ((ProfileRepository) CardDatabase.getProfileRepository()).refresh();
        boolean changed;
        // A null stored hash never matches, so the first run always rebuilds emoticonos.
        if (profile.gender != null && profile.gender.equals(emoticonsHash)) {
            changed = false;
        } else {
            SQLiteOpenHelper helper = CardDatabase.getHelper();
            // Writes are serialised on the shared helper object, the same monitor that
            // clearContactHashes in ContactService locks.
            synchronized (helper) {
                SQLiteDatabase sQLiteDatabase = null;
                try {
                    sQLiteDatabase = helper.getWritableDatabase();
                    // The table is emptied first, so afterwards it holds exactly the entries of
                    // emoticons. Every value must be a String.
                    sQLiteDatabase.delete("emoticonos", null, null);
                    for (Map.Entry<String, Object> entry : emoticons.valueSet()) {
                        String key = entry.getKey();
                        String value = (String) entry.getValue();
                        ContentValues contentValues2 = new ContentValues();
                        // keys like "U+XXXX.png" become the character they name
                        contentValues2.put("nombre", StringEscapeUtils.unescapeJava(key.replace("U+", "\\u").replace(".png", "")));
                        contentValues2.put("imagen", value);
                        sQLiteDatabase.insert("emoticonos", null, contentValues2);
                    }
                    sQLiteDatabase.close();
                } catch (Exception e) {
                    if (sQLiteDatabase != null) {
                        sQLiteDatabase.close();
                    }
                    ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
                }
            }
            // The new hash is stored even when the rebuild above failed, because the catch only
            // logs.
            profile.gender = emoticonsHash;
            changed = true;
        }
        // Same test as for emoticons: a null or different birthDate triggers the sector rebuild,
        // downloads included.
        if (profile.birthDate == null || !profile.birthDate.equals(sectorsHash)) {
            if (CardDatabase.cache == null) {
                CardDatabase.cache = new ImageCache();
            }
            CardDatabase.cache.getClass();
            for (int i = 0; i < sectors.size(); i++) {
                ((CommentService) ApiFactory.commentService()).getClass();
                int sectorId = sectors.get(i).id;
                Bitmap bitmap;
                try {
                    // The URL is the configured template with its "#" replaced by the id plus
                    // ".jpg", e.g. template "base/#" with id 12 gives "base/12.jpg".
                    String url = ApplicationService.getSectorImagesUrl().replace("#", sectorId + ".jpg");
                    URLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // A sample size of 2 makes BitmapFactory decode at half the width and half the
                    // height, a quarter of the pixels.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), options);
                } catch (Exception e) {
                    ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e);
                    // A failed download is only logged; that sector keeps the image value it
                    // arrived with.
                    bitmap = null;
                }
                if (bitmap != null) {
                    PaymentUploader uploader = (PaymentUploader) ConfigProvider.uploader();
                    String name = TextBuilder.build(new StringBuilder(), sectors.get(i).id, "");
                    // The downloaded bitmap is replaced by whatever the uploader returns, and that
                    // value is what the rebuild below writes to imagen.
                    sectors.get(i).image = uploader.upload(bitmap, name);
                }
            }
            SQLiteOpenHelper helper2 = CardDatabase.getHelper();
            synchronized (helper2) {
                SQLiteDatabase sQLiteDatabase = null;
                try {
                    sQLiteDatabase = helper2.getWritableDatabase();
                    // The sectores table is emptied and refilled from sectors, using images
                    // updated by the loop above.
                    sQLiteDatabase.delete("sectores", null, null);
                    for (int i = 0; i < sectors.size(); i++) {
                        ContentValues contentValues3 = new ContentValues();
                        contentValues3.put("id", Integer.valueOf(sectors.get(i).id));
                        contentValues3.put("nombre", sectors.get(i).name);
                        contentValues3.put("imagen", sectors.get(i).image);
                        sQLiteDatabase.insert("sectores", null, contentValues3);
                    }
                    sQLiteDatabase.close();
                } catch (Exception e2) {
                    if (sQLiteDatabase != null) {
                        sQLiteDatabase.close();
                    }
                    ((ErrorLogger) ServiceLocator.getErrorLogger()).log(e2);
                }
            }
            profile.birthDate = sectorsHash;
            // totalCalls is reset to 1 each time sectores is rebuilt.
            profile.totalCalls = 1;
            changed = true;
        }
        // When neither hash differed, cacheKey stays null as set at the start.
        if (changed) {
            profile.cacheKey = globalHash;
            ((ProfileRepository) CardDatabase.getProfileRepository()).refresh();
        }
        this.busy = false;
    }

    /**
     * Clearing birthDate makes the next saveCatalog rebuild sectores whatever sectorsHash is, because
     * null never equals it.
     */
    public final void refreshFromServer() {
        // A refresh requested while saveCatalog runs is dropped, not queued.
        if (!this.busy) {
            UserProfile profile = ((SessionManager) ServiceLocator.getSessionManager()).getProfile();
            profile.cacheKey = null;
            profile.birthDate = null;
            ((ProfileRepository) CardDatabase.getProfileRepository()).refresh();
            ApiClient apiClient = (ApiClient) ApiFactory.api();
            apiClient.getClass();
            // The server fetch runs on a new thread, so this method returns at once.
            new Thread(new CacheRefreshRunnable(apiClient)).start();
        }
    }
}

/*
 * Location attachment whose text can come from reverse geocoding. With a location set, a runs a
 * ReverseGeocodeTask on the shared thread pool, and LocationCallback delivers either the address
 * or the default text. Without a location, a delivers the default location string at once. c
 * returns the constant 2.
 */
package model;

import android.os.AsyncTask;

import app.callbacks.Listener;
import app.config.ConfigProvider;
import app.payment.DefaultStrings;
import app.payment.ReverseGeocodeTask;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.ChatCallback;
import com.QuariMex.tokappschool.R;

public final class LocationAttachment extends androidx.compose.ui.platform.x_2 {

    public Session location;

    public LocationAttachment(String value) {
        super(0);
        // A null or empty value leaves location null, so a falls back to the default text.
        if (value != null && !value.equals("")) {
            this.location = new Session(value);
        }
    }

    public LocationAttachment(Session location) {
        super(0);
        this.location = location;
    }

    @Override
    public int c() {
        return 2;
    }

    @Override
    public void a(Listener<String> callback) {
        if (location != null) {
            // The callback must be a ChatCallback; any other Listener throws ClassCastException
            // here.
            LocationCallback cb = new LocationCallback((ChatCallback) callback);
            new ReverseGeocodeTask(location, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            // The default strings holder is created on first use
            if (ConfigProvider.defaultStrings == null) {
                ConfigProvider.defaultStrings = new DefaultStrings();
            }
            String locationText = ApplicationService.context.getResources().getString(R.string.mensajePorDefectoAdjuntoUbicacion);
            callback.onResult(locationText);
        }
    }
}

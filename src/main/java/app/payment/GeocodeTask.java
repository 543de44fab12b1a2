package app.payment;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import api.ApiFactory;
import app.remote.CommentService;
import errors.ErrorLogger;
import listeners.Listener;
import locator.ServiceLocator;
import model.Session;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a free-text address to coordinates off the main thread and hands a Session, or null, to
 * the callback.
 */
public final class GeocodeTask extends AsyncTask {
    public final String address;
    public final Listener callback;

    public GeocodeTask(String str, AddressResultListener resultListener) {
        this.address = str;
        this.callback = resultListener;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        Void[] voidArr = (Void[]) objArr;
        Session sessionInfo = null;
        try {
            // Asks for at most one match; the first result is used.
            List<Address> fromLocationName = new Geocoder(ApplicationService.context, Locale.getDefault()).getFromLocationName(this.address, 1);
            if (fromLocationName != null && !fromLocationName.isEmpty() && fromLocationName.size() > 0) {
                Address geocoderResult = fromLocationName.get(0);
                sessionInfo = new Session(geocoderResult.getLatitude(), geocoderResult.getLongitude());
            }
        } catch (IOException iOException) {
            // Fall back to the remote service when the platform geocoder fails
            try {
                String str = this.address;
                sessionInfo = ((CommentService) ApiFactory.getApi()).findLocation(str);
            } catch (Exception e) {
                ((ErrorLogger) ServiceLocator.getLogger()).log(e);
            }
        }
        // Null when nothing matched or both lookups failed; the callback must accept null.
        return sessionInfo;
    }

    @Override
    public final void onPostExecute(Object obj) {
        Session sessionInfo = (Session) obj;
        Listener listener = this.callback;
        // With no callback, the result is dropped.
        if (listener != null) {
            listener.onResult(sessionInfo);
        }
    }
}

/*
 * Implements IGeoService on top of LocationManager and Geocoder. startLocationUpdates first
 * refreshes lastLocation from the providers' last known fixes. It then registers one
 * LocationChangeListener on every enabled provider that matches the coarse criteria.
 * stopLocationUpdates unregisters it and clears the field so updates can be started again.
 * getLocation returns the best last known fix chosen with isBetterLocation, or a fixed default
 * position, and address and position lookups run as AsyncTasks on the thread pool.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IGeoService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class LocationHelper implements IGeoService {
    /**
     * Best last known fix from the latest updateLastKnownLocation; null if no provider had one.
     */
    public Location lastLocation;
    /**
     * Non-null while continuous updates are registered; it stops startLocationUpdates from
     * registering twice.
     */
    public LocationChangeListener listener;

    /**
     * Coarse accuracy; altitude and bearing are not required.
     */
    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        return criteria;
    }

    /**
     * Returns true when location should replace currentBestLocation. Any fix beats none, and none
     * never beats a fix.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // For example, a fix 3 minutes newer (time = 180000 ms) wins at once whatever its
        // accuracy, and one 3 minutes older loses.
        if (currentBestLocation == null) {
            return true;
        }
        if (location == null) {
            return false;
        }
        long time = location.getTime() - currentBestLocation.getTime();
        int isSignificantlyNewer = time > 120000 ? 1 : 0;
        int isSignificantlyOlder = time < -120000 ? 1 : 0;
        int isNewer = time > 0 ? 1 : 0;
        if (isSignificantlyNewer != 0) {
            return true;
        }
        if (isSignificantlyOlder != 0) {
            return false;
        }
        // Accuracy is a radius in metres, so a positive difference means the new fix is worse; the
        // cast truncates, so 10.4 against 10.0 gives 0 and counts as equal.
        int accuracy = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        int isLessAccurate = accuracy > 0 ? 1 : 0;
        int isMoreAccurate = accuracy < 0 ? 1 : 0;
        int isSignificantlyLessAccurate = accuracy > 200 ? 1 : 0;
        String provider = location.getProvider();
        String provider2 = currentBestLocation.getProvider();
        // Two null providers count as the same provider.
        boolean isFromSameProvider = provider == null ? provider2 == null : provider.equals(provider2);
        // Within two minutes, a more accurate fix wins, and so does a newer fix that is not less
        // accurate. A newer fix that is worse by at most 200 m also wins if it comes from the same
        // provider. Everything else loses, including an older fix of equal accuracy; for example,
        // a newer fix 150 m worse from the same provider wins, but one 250 m worse loses.
        if (isMoreAccurate != 0) {
            return true;
        }
        if (isNewer != 0 && isLessAccurate == 0) {
            return true;
        }
        if (isNewer == 0 || isSignificantlyLessAccurate != 0 || !isFromSameProvider) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing if updates are already registered, so the updateListener of a second call is
     * ignored until stopLocationUpdates runs.
     */
    public final void startLocationUpdates(IActionEx<GeoPosicionModel> updateListener) {
        if (this.listener == null) {
            try {
                // A failure to read the last known fix is logged and does not stop the listener
                // from being registered.
                updateLastKnownLocation();
            } catch (Exception e) {
                Services.logger().registrarExcepcion(e);
            }
            this.listener = new LocationChangeListener(this, updateListener);
            Criteria criteria = createCriteria();
            // "location" is the LOCATION_SERVICE name.
            LocationManager locationManager = (LocationManager) ApplicationService.context.getSystemService("location");
            // Only enabled providers are used, and each is registered with a minimum interval of
            // 30000 ms and a minimum distance of 50 m, all to the same listener.
            for (String provider : locationManager.getProviders(criteria, true)) {
                locationManager.requestLocationUpdates(provider, 30000, 50.0f, this.listener);
            }
        }
    }

    public final void stopLocationUpdates() {
        // A second call finds listener null and does nothing.
        if (this.listener != null) {
            ((LocationManager) ApplicationService.context.getSystemService("location")).removeUpdates(this.listener);
            this.listener = null;
        }
    }

    public final GeoPosicionModel getLocation() throws Exception {
        try {
            updateLastKnownLocation();
            Location location = this.lastLocation;
            if (location != null) {
                return new GeoPosicionModel(location.getLatitude(), this.lastLocation.getLongitude());
            }
        } catch (Exception e) {
            Services.logger().registrarExcepcion(e);
        }
        // Used when no last known position exists or reading one failed; callers always get a
        // position.
        return getPosicionPorDefecto();
    }

    /**
     * Below 1000 m it gives rounded metres, for example 842.6 becomes "843m". From 1000 m it gives
     * kilometres rounded to two decimals, for example 1234.5 becomes round(123.45) = 123, then
     * 1.23 and "1.23Km". Separators follow the default locale's NumberFormat.
     */
    public final String formatDistance(double distanceMeters) {
        if (distanceMeters < 1000.0d) {
            return NumberFormat.getInstance().format(Math.round(distanceMeters)) + "m";
        }
        return NumberFormat.getInstance().format(Math.round(distanceMeters / 1000.0d * 100.0d) / 100.0f) + "Km";
    }

    public final void updateLastKnownLocation() throws Exception {
        try {
            LocationManager locationManager = (LocationManager) ApplicationService.context.getSystemService("location");
            // The best provider's fix is the starting candidate; each other provider matching the
            // criteria, enabled or not, replaces it when isBetterLocation prefers its fix.
            String bestProvider = locationManager.getBestProvider(createCriteria(), false);
            Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
            for (String provider : locationManager.getProviders(createCriteria(), false)) {
                if (!provider.equals(bestProvider)) {
                    Location providerLocation = locationManager.getLastKnownLocation(provider);
                    if (isBetterLocation(providerLocation, lastKnownLocation)) {
                        lastKnownLocation = providerLocation;
                    }
                }
            }
            this.lastLocation = lastKnownLocation;
        } catch (Exception e) {
            // Logs, then rethrows; getLocation and startLocationUpdates catch it and log it again.
            Services.logger().registrarExcepcion(e);
            throw e;
        }
    }

    @Override
    public void activarGeolocalizacion() {
        startLocationUpdates(null);
    }

    @Override
    public void activarGeolocalizacion(IActionEx<GeoPosicionModel> onResult) {
        startLocationUpdates(onResult);
    }

    @Override
    public void desactivarGeolocalizacion() {
        stopLocationUpdates();
    }

    /**
     * Asks for one fresh fix and hands it to the callback when it arrives.
     */
    @Override
    public void esperarPosicionActual(IActionEx<GeoPosicionModel> onResult) {
        try {
            LocationManager locationManager = (LocationManager) ApplicationService.context.getSystemService("location");
            // The fix is delivered on the main looper; a failure to request it goes to
            // onResult.Error instead of being thrown.
            locationManager.requestSingleUpdate(createCriteria(), new LocationChangeListener(this, onResult), Looper.getMainLooper());
        } catch (Exception e) {
            onResult.Error(e);
        }
    }

    @Override
    public GeoPosicionModel getPosicionActual() throws Exception {
        return getLocation();
    }

    @Override
    public GeoPosicionModel getPosicionPorDefecto() {
        return new GeoPosicionModel(42.232076d, -8.726091d);
    }

    /**
     * Delivers the first address line, or "" when nothing matched. Like GeocodeTask, it falls back
     * to the remote service when the platform geocoder fails.
     */
    @Override
    public void getDireccionAsync(final GeoPosicionModel posModel, final IActionEx<String> onResult) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    List<Address> direcciones = new Geocoder(ApplicationService.context, Locale.getDefault()).getFromLocation(posModel.latitud, posModel.longitud, 1);
                    // A match without an address line gives null, which becomes "" just as no
                    // match does.
                    String direccion = direcciones != null && !direcciones.isEmpty() ? direcciones.get(0).getAddressLine(0) : null;
                    return direccion != null ? direccion : "";
                } catch (IOException e) {
                    return WebServiceServices.geoWeb().getDireccion(posModel);
                } catch (Exception e) {
                    // Returned rather than thrown so onPostExecute can pass it to onResult.Error
                    // on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object resultado) {
                // A null onResult discards the result.
                if (onResult == null) {
                    return;
                }
                if (resultado instanceof Exception) {
                    onResult.Error((Exception) resultado);
                } else {
                    onResult.Do((String) resultado);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getLocationFromAddressAsync(final String address, final IAction<GeoPosicionModel> onResult) {
        // Runs on the thread pool executor rather than the default serial one, so it doesn't wait
        // behind other AsyncTasks.
        new GeocodeTask(address, onResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Opens the position in a map app, with a marker on it.
     */
    @Override
    public void abrirMapa(GeoPosicionModel posModel, Context context) {
        // GeoPosicionModel's string form is inserted twice, once as the geo path and once as the q
        // query.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + posModel + "?q=" + posModel));
        // Needed so the map can be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getTextoDistancia(double distancia) {
        return formatDistance(distancia);
    }
}

package app.payment;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import callbacks.LocationSource;
import errors.ErrorLogger;
import locator.ServiceLocator;
import logging.Logger;
import model.Session;
import tracking.LocationUpdateListener;

import java.text.NumberFormat;

/**
 * Supplies device positions, preferring fresher and more accurate fixes, with a fixed coordinate
 * as the last fallback.
 */
public final class LocationHelper implements LocationSource {
    public Location lastLocation;
    public LocationChangeListener listener;

    /**
     * Criteria accuracy 2 is Criteria.ACCURACY_COARSE; altitude and bearing are not required.
     */
    public static Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(2);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        return criteria;
    }

    /**
     * Returns true when location should replace location2. Any fix beats none, and none never
     * beats a fix.
     */
    public static boolean isBetterLocation(Location location, Location location2) {
        if (location2 == null) {
            return true;
        }
        if (location == null) {
            return false;
        }
        Logger logger = ServiceLocator.getLogger();
        location.toString();
        location2.toString();
        ((ErrorLogger) logger).getClass();
        Context applicationContext = ApplicationService.context;
        // Fixes more than 120000 ms (two minutes) apart are decided by age alone.
        long time = location.getTime() - location2.getTime();
        int isSignificantlyNewer = time > 120000 ? 1 : 0;
        int isSignificantlyOlder = time < -120000 ? 1 : 0;
        int isNewer = time > 0 ? 1 : 0;
        if (isSignificantlyNewer != 0) {
            return true;
        }
        if (isSignificantlyOlder != 0) {
            return false;
        }
        // Accuracy is a radius in meters, so a lower value is better. For a fix 30 s newer, 50 m
        // against 20 m gives +30: less accurate, but not by more than 200, so from the same
        // provider it still wins.
        int accuracy = (int) (location.getAccuracy() - location2.getAccuracy());
        int isLessAccurate = accuracy > 0 ? 1 : 0;
        int isMoreAccurate = accuracy < 0 ? 1 : 0;
        int isSignificantlyLessAccurate = accuracy > 200 ? 1 : 0;
        String provider = location.getProvider();
        String provider2 = location2.getProvider();
        boolean isFromSameProvider = provider == null ? provider2 == null : provider.equals(provider2);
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

    public final void startLocationUpdates(LocationUpdateListener updateListener) {
        // A non-null listener means updates are already running, so a second call does nothing.
        if (this.listener == null) {
            try {
                // A failure reading the last known position is logged and does not stop live
                // updates from starting.
                updateLastKnownLocation();
            } catch (Exception e) {
                ((ErrorLogger) ServiceLocator.getLogger()).log(e);
            }
            this.listener = new LocationChangeListener(this, updateListener);
            Criteria createCriteria = createCriteria();
            LocationManager locationManager = (LocationManager) ApplicationService.context.getSystemService("location");
            for (String provider : locationManager.getProviders(createCriteria, true)) {
                // Requests an update at most every 30 s and after at least 50 m of movement, from
                // each enabled matching provider.
                locationManager.requestLocationUpdates(provider, 30000, 50.0f, this.listener);
            }
        }
    }

    public final void stopLocationUpdates() {
        if (this.listener != null) {
            ((LocationManager) ApplicationService.context.getSystemService("location")).removeUpdates(this.listener);
            // Cleared so that startLocationUpdates can register again.
            this.listener = null;
        }
    }

    public final Session getLocation() throws Exception {
        try {
            updateLastKnownLocation();
            Location location = this.lastLocation;
            if (location != null) {
                return new Session(location.getLatitude(), this.lastLocation.getLongitude());
            }
        } catch (Exception e) {
            ((ErrorLogger) ServiceLocator.getLogger()).log(e);
        }
        // Used when no last known position exists or reading one failed; callers always get a
        // Session.
        return new Session(42.232076d, -8.726091d);
    }

    /**
     * 850.4 gives "850m". 1234.5 gives 1234.5 / 1000 * 100 = 123.45, rounded to 123, then 1.23, so
     * "1.23Km". Separators follow the default locale.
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
            // Passing false includes disabled providers, since a disabled provider may still hold
            // a cached fix.
            String bestProvider = locationManager.getBestProvider(createCriteria(), false);
            Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
            for (String next : locationManager.getProviders(createCriteria(), false)) {
                if (!next.equals(bestProvider)) {
                    Location lastKnownLocation2 = locationManager.getLastKnownLocation(next);
                    // Each other provider's cached fix replaces the best provider's fix only when
                    // isBetterLocation prefers it.
                    if (isBetterLocation(lastKnownLocation2, lastKnownLocation)) {
                        lastKnownLocation = lastKnownLocation2;
                    }
                }
            }
            this.lastLocation = lastKnownLocation;
        } catch (Exception e) {
            ((ErrorLogger) ServiceLocator.getLogger()).log(e);
            // Logged here and rethrown, so callers decide whether to fall back.
            throw e;
        }
    }
}

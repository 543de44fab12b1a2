/*
 * Receives location fixes and sends each one two ways. The helper's lastLocation changes only when
 * LocationHelper.isBetterLocation prefers the new fix. The callback, if set, gets every fix as
 * latitude and longitude, whether or not it was better. Status and provider events are ignored.
 */
package app.payment;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;

/**
 * Keeps the helper's last location up to date with the fixes that arrive and passes each fix to
 * the callback, if there is one.
 */
public final class LocationChangeListener implements LocationListener {
    public final LocationHelper helper;
    public final IActionEx<GeoPosicionModel> updateListener;

    public LocationChangeListener(LocationHelper helper, IActionEx<GeoPosicionModel> updateListener) {
        this.helper = helper;
        this.updateListener = updateListener;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationHelper.isBetterLocation(location, this.helper.lastLocation)) {
            this.helper.lastLocation = location;
        }
        if (this.updateListener != null) {
            // Reports the fix just received, not helper.lastLocation, so a worse fix still reaches
            // the callback.
            this.updateListener.Do(new GeoPosicionModel(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

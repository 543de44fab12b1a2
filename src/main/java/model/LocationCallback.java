/*
 * Turns the reverse geocoding outcome into text for a listener. A non-empty address is passed
 * through, while an empty address or an error is replaced by the mensajePorDefectoAdjuntoUbicacion
 * resource string. Errors are logged before the fallback is sent.
 */
package model;

import app.callbacks.Callback;
import app.callbacks.Listener;
import app.config.ConfigProvider;
import app.logging.ErrorLogger;
import app.payment.DefaultStrings;
import app.services.ServiceLocator;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.ChatCallback;
import com.QuariMex.tokappschool.R;

public final class LocationCallback implements Callback {

    public final Listener listener;

    public LocationCallback(ChatCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object result) {
        String address = (String) result;
        // The result must be a non-null String; null throws NullPointerException on equals.
        if (address.equals("")) {
            // Here the default strings holder is created even when no listener is set, unlike in
            // onError.
            if (ConfigProvider.defaultStrings == null) {
                ConfigProvider.defaultStrings = new DefaultStrings();
            }
            address = ApplicationService.context.getResources().getString(R.string.mensajePorDefectoAdjuntoUbicacion);
        }
        if (listener != null) {
            listener.onResult(address);
        }
    }

    @Override
    public void onError(Exception error) {
        ((ErrorLogger) ServiceLocator.getErrorLogger()).log(error);
        // With no listener, the error is only logged.
        if (listener != null) {
            if (ConfigProvider.defaultStrings == null) {
                ConfigProvider.defaultStrings = new DefaultStrings();
            }
            String address = ApplicationService.context.getResources().getString(R.string.mensajePorDefectoAdjuntoUbicacion);
            listener.onResult(address);
        }
    }
}

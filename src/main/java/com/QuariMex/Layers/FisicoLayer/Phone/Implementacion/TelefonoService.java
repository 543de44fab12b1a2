/*
 * Wraps two phone actions. One opens the system dialer prefilled with a number; the other reports
 * whether a SIM is usable by probing the SMS service.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Intent;
import android.net.Uri;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.ITelefonoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoDisponibleException;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;

public class TelefonoService implements ITelefonoService {

    @Override
    public void Llamar(String numero) throws Exception{
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The dialer is started from the application context, not from an activity, and
            // Android requires a new task for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_DIAL only prefills the dialer and does not place the call. The number is
            // appended unencoded after "tel:".
            Uri data = Uri.parse("tel:" + numero);
            intent.setData(data);
            ApplicationService.getAppContext().startActivity(intent);
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so callers see no exception from here.
            Services.logger().registrarExcepcion(ex);
        }
    }

    @Override
    public boolean getSimDisponible() {
        try {
            PhoneServices.sms().checkSIM();
            return true;
        } catch(SIMNoDisponibleException exceptionDeviceNotReady) {
            return false;
        }

    }
}

/*
 * Sends debug messages and exceptions to different places depending on the mode reported by
 * ApplicationService.getDebug(). In debug mode both are written to Logcat. Otherwise debug
 * messages are dropped and exceptions are handed to the web service for asynchronous reporting.
 */
package com.QuariMex.Layers.TransversalLayer.Log.Implementacion;

import android.util.Log;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.Layers.TransversalLayer.Log.Contrato.ILoggerService;

public class LoggerService implements ILoggerService {

    public void registrarExcepcion(Exception excepcion) {
        //Si esta en modo debug, registramos la excepcion en el logCat.
        if (ApplicationService.getDebug())
            Log.e("Logger", "Excepción no controlada.", excepcion);
            //Si no, enviamos la excepcion al servidor.
        else {
            // Only a non-null exception with a message is sent, and a message containing the
            // "c=Log&a=log" fragment is dropped instead of sent.
            if (excepcion != null && excepcion.getMessage() != null && !excepcion.getMessage().contains("c=Log&a=log")) {
                WebServiceServices.Web().registrarExcepcionAsync(excepcion);
            }
        }
    }

    public void debug(String tag, String mensaje) {
        if (ApplicationService.getDebug())
            Log.d(tag, mensaje);
    }
}

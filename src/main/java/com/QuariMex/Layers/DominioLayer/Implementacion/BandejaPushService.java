/*
 * Forwards push-notification messages to the local-storage push tray: registering stores a message
 * under a numeric type, and popping takes the next stored message of a given type.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import com.QuariMex.Layers.DominioLayer.Contrato.IBandejaPushService;
import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

public class BandejaPushService implements IBandejaPushService {
    @Override
    public void registrarMensaje(int tipoMensaje, String mensajeNotificacion) throws Exception {
        LocalStorageServices.bandejaPush().pushMensaje(tipoMensaje, mensajeNotificacion);
    }

    @Override
    public PushModel popSiguienteMensaje(int tipo) throws Exception {
        // Any exception from the storage layer reaches the caller unchanged.
        return LocalStorageServices.bandejaPush().popMensaje(tipo);
    }
}

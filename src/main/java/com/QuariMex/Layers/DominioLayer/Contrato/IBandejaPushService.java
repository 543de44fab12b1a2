/*
 * Push-message inbox: registrarMensaje stores a notification text under an integer type, and
 * popSiguienteMensaje returns the next stored message of a given type as a PushModel. Both declare
 * Exception.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;

public interface IBandejaPushService {

    void registrarMensaje(int tipoMensaje, String mensajeNotificacion) throws Exception;
    PushModel popSiguienteMensaje(int tipo) throws Exception;

}

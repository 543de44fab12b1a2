/*
 * Thin wrapper that stores and takes push messages by type through the shared database object, and
 * lets every exception pass straight to the caller.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IBandejaPushLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

public class BandejaPushLocalStorageService implements IBandejaPushLocalStorageService {
    /**
     * Set once when the instance is built, which creates the shared database object if no accessor
     * has done so yet.
     */
    private DatabaseService _database = LocalStorageServices.DatabaseService();

    // Encola un mensaje push en la bandeja.
    public void pushMensaje(int tipo, String mensaje) throws Exception {
        _database.registrarMensajePush(tipo, mensaje);
    }

    // Devuelve el siguiente mensaje de la bandeja.
    public PushModel popMensaje(int tipo) throws Exception {
        return _database.popMensajePush(tipo);
    }



}

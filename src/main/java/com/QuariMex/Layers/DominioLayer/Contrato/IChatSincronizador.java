/*
 * Start/stop pair for chat synchronization: iniciar and parar take no arguments and return
 * nothing.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

public interface IChatSincronizador {
    void iniciar();
    void parar();
}

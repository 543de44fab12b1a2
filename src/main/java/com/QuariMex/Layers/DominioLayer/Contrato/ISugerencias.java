/*
 * Sends a suggestion text with an email and passes a Boolean outcome to f.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

public interface ISugerencias {

    void enviaSugerencia(String texto, String email, IAction<Boolean> f);
}

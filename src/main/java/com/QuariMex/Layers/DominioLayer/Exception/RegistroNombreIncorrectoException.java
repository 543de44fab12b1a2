/*
 * Checked exception declaring nothing but its serialVersionUID.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroNombreIncorrectoException extends Exception {
    private static final long serialVersionUID = -4798326395808567741L;
}

/*
 * Checked exception with just a serialVersionUID and the implicit no-argument constructor.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroIdNoValidoException extends Exception {
    private static final long serialVersionUID = 761728543903043695L;
}

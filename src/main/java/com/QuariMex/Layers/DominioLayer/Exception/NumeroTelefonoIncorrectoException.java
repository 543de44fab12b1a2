/*
 * Checked exception holding only its serialVersionUID; callers construct it with no arguments.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class NumeroTelefonoIncorrectoException extends Exception {
    private static final long serialVersionUID = 8715698078524570600L;
}

/*
 * Checked exception with only serialVersionUID; instances have no message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroNickIncorrectoException extends Exception {
    private static final long serialVersionUID = 7137937325092561122L;
}

/*
 * Checked exception holding only serialVersionUID, thrown without message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroPwdIncorrectaException extends Exception {
    private static final long serialVersionUID = -4944939094686541576L;
}

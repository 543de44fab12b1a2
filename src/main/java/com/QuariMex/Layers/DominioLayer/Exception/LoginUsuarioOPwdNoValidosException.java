/*
 * Checked exception with the implicit no-argument constructor only, carrying no detail message.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class LoginUsuarioOPwdNoValidosException extends Exception {
    private static final long serialVersionUID = -6423224015873361696L;
}

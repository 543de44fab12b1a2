/*
 * Checked exception declaring no constructors, so it carries no detail message.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroConfirmaTelefonoTimeoutException extends Exception {
    private static final long serialVersionUID = 7396513577423061723L;
}

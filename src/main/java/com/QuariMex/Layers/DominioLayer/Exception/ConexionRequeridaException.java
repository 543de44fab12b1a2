/*
 * Checked exception with only a fixed serialVersionUID, built without message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class ConexionRequeridaException extends Exception {
    private static final long serialVersionUID = 5381711945974969240L;
}

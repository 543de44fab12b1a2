/*
 * Checked exception with only serialVersionUID and no message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class TelefonoEnUsoException extends Exception {
    private static final long serialVersionUID = -8904395281566987053L;
}

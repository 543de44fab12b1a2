/*
 * Checked exception with only serialVersionUID, thrown without any message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroClaveValidacionIntentosException extends Exception {
    private static final long serialVersionUID = 2626631890235564608L;
}

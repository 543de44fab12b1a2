/*
 * Checked exception built only through the implicit no-argument constructor.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroNickOcupadoException extends Exception {
    private static final long serialVersionUID = -1423531944553903470L;
}

/*
 * Checked exception with no constructors declared, so instances carry neither message nor cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class NuevoContactoSinDatosException extends Exception {
    private static final long serialVersionUID = -2710432661180871855L;
}

/*
 * Checked exception declaring only serialVersionUID, constructed without arguments.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class VersionObsoletaException extends Exception {
    private static final long serialVersionUID = 317567820080633285L;
}

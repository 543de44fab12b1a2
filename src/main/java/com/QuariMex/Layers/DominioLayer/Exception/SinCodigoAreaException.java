/*
 * Checked exception declaring no members, so only the implicit no-argument constructor exists.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class SinCodigoAreaException extends Exception {
}

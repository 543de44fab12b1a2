/*
 * Checked exception declaring only serialVersionUID, so it is thrown without message or cause.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class ContactoNoEncontradoException extends Exception {
    private static final long serialVersionUID = 7981077714328004008L;
}

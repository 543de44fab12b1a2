/*
 * Checked exception exposing the standard Exception constructors for message, cause, both, or
 * neither.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroMailOcupadoException extends Exception {
    private static final long serialVersionUID = 3931702670512227521L;

    public RegistroMailOcupadoException() {
    }

    /**
     * Stores the detail message and the cause together, as Exception does.
     */
    public RegistroMailOcupadoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RegistroMailOcupadoException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * A cause alone yields a message equal to that cause's toString.
     */
    public RegistroMailOcupadoException(Throwable throwable) {
        super(throwable);
    }
}

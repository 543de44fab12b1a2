/*
 * Checked exception with the four standard Exception constructors, so it may carry a message, a
 * cause, both, or neither.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroPwdDistintasException extends Exception {
    private static final long serialVersionUID = -2983483710335054350L;

    public RegistroPwdDistintasException() {
    }

    /**
     * Forwards the message and the cause unchanged to Exception.
     */
    public RegistroPwdDistintasException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RegistroPwdDistintasException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * With just a cause, the detail message is taken from the cause's toString.
     */
    public RegistroPwdDistintasException(Throwable throwable) {
        super(throwable);
    }
}

/*
 * Checked exception offering the four standard Exception constructors, so it can carry a message,
 * a cause, both, or neither.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroClaveValidacionIncorrectaException extends Exception {
    private static final long serialVersionUID = 3170040359276256376L;

    public RegistroClaveValidacionIncorrectaException() {
    }

    /**
     * Passes message and cause straight to Exception, so getCause later returns the wrapped
     * throwable.
     */
    public RegistroClaveValidacionIncorrectaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RegistroClaveValidacionIncorrectaException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * With only a cause, Exception uses the cause's toString as this exception's message.
     */
    public RegistroClaveValidacionIncorrectaException(Throwable throwable) {
        super(throwable);
    }
}

/*
 * Checked exception that mirrors the four Exception constructors, letting callers attach a
 * message, a cause, or both.
 */
package com.QuariMex.Layers.DominioLayer.Exception;

public class RegistroMailIncorrectoException extends Exception {
    private static final long serialVersionUID = 6411409366840560390L;

    public RegistroMailIncorrectoException() {
    }

    /**
     * Keeps both the given text and the underlying cause for later inspection.
     */
    public RegistroMailIncorrectoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RegistroMailIncorrectoException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Given only a cause, the message becomes the cause's toString output.
     */
    public RegistroMailIncorrectoException(Throwable throwable) {
        super(throwable);
    }
}

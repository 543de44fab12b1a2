package com.QuariMex.Layers.DominioLayer.Exception;

/**
 * Checked exception with the four standard Throwable constructors, so a lower-level failure can be
 * chained as its cause when it is wrapped.
 */
public class RecuperarPwdClaveRecuperacionIncorrectaException extends Exception {

	private static final long serialVersionUID = -5804806022502389292L;

	/**
	 * Both the message and the cause stay null.
	 */
	public RecuperarPwdClaveRecuperacionIncorrectaException() {
    }
    
    /**
     * Keeps the given message, and getCause returns the given throwable.
     */
    public RecuperarPwdClaveRecuperacionIncorrectaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code RecuperarPwdClaveRecuperacionIncorrectaException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public RecuperarPwdClaveRecuperacionIncorrectaException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RecuperarPwdClaveRecuperacionIncorrectaException} with the current stack trace and the
     * detail message of the supplied {@code Throwable}.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public RecuperarPwdClaveRecuperacionIncorrectaException(Throwable throwable) {
        super(throwable);
    }
}

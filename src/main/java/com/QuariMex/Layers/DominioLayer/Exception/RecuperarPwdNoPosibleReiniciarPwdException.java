package com.QuariMex.Layers.DominioLayer.Exception;

/**
 * Checked exception with the four standard Throwable constructors, so a lower-level failure can be
 * chained as its cause when it is wrapped.
 */
public class RecuperarPwdNoPosibleReiniciarPwdException extends Exception {

	private static final long serialVersionUID = 6762869980474449260L;

	/**
	 * Both the message and the cause stay null.
	 */
	public RecuperarPwdNoPosibleReiniciarPwdException() {
    }
    
    /**
     * Keeps the given message, and getCause returns the given throwable.
     */
    public RecuperarPwdNoPosibleReiniciarPwdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code RecuperarPwdNoPosibleReiniciarPwdException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public RecuperarPwdNoPosibleReiniciarPwdException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RecuperarPwdNoPosibleReiniciarPwdException} with the current stack trace and the
     * detail message of the supplied {@code Throwable}.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public RecuperarPwdNoPosibleReiniciarPwdException(Throwable throwable) {
        super(throwable);
    }

}

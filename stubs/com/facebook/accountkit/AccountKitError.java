/*
 * Stand-in for com.facebook.accountkit.AccountKitError (Facebook Account Kit SDK, shut down; not
 * served here). Only the members ValidarTlfFBAccountKitNuevo calls.
 */
package com.facebook.accountkit;

public class AccountKitError {

	public enum Type {
		LOGIN_INVALIDATED("No hay ninguna cuenta validada");

		private final String message;

		Type(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private final Type type;

	public AccountKitError(Type type) {
		this.type = type;
	}

	public Type getErrorType() {
		return type;
	}

	public String getUserFacingMessage() {
		return type.getMessage();
	}
}

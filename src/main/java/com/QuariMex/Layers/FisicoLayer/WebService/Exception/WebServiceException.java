/*
 * Plain checked exception with an optional message and a fixed serialVersionUID; it adds no
 * fields.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Exception;

public class WebServiceException extends Exception {

	private static final long serialVersionUID = -8751554418183335619L;

	public WebServiceException(String message) {
		super(message);
	}

	public WebServiceException() {
		super();
	}
}

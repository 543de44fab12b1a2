/*
 * Checked exception with no message or fields; only its type sets it apart.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Exception;

public class WebServiceSesionInvalidaExeption extends Exception {

	private static final long serialVersionUID = -7817612098047448969L;

	public WebServiceSesionInvalidaExeption() {
		super();
	}
}

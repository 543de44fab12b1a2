package com.QuariMex.Layers.FisicoLayer.WebService.Exception;

/**
 * Esta excepcion se debe utilizar para ignorar la respuesta de un servicio.
 * Son respuestas que no se quieren ni siquiera volver a intentar.
 */
public class IgnorarException extends Exception {

	/**
	 * For service replies that should be dropped and never retried.
	 */
	public IgnorarException(String message) {
		super(message);
	}

	public IgnorarException() {
		super();
	}
}

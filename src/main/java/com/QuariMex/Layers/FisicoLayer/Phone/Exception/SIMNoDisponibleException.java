/*
 * Checked exception declared by ISMSService.checkSIM; only its type carries meaning.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Exception;

public class SIMNoDisponibleException extends Exception {

	private static final long serialVersionUID = -4990047950205995243L;
	
}

/*
 * Checked exception with a fixed serialVersionUID and no other members.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Exception;

public class SinLineasDisponiblesException extends Exception {

	private static final long serialVersionUID = -4311220498056797644L;

}

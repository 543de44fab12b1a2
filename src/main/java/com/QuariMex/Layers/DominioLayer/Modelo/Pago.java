/*
 * Immutable record of a payment: every field is final and set once by the constructor. The amount
 * is a nullable Double and the date is a mime4j DateTime. The constructor takes the date second
 * and the amount fourth, an order that differs from the field order, so check it when calling.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import org.apache.james.mime4j.field.datetime.DateTime;

public class Pago {

	public final int id;
	public final Double importe;
	public final String descripcion;
	public final String tarjeta;
	public final int estado;
	
	public final DateTime fecha;
	public final String token;
	public final String metodoPago;
	

		
	public Pago(int id, DateTime fechaPago, String descripcion, Double importe, String tarjeta, int estado, String token, String metodoPago) {
		this.id = id;
		this.tarjeta = tarjeta;
		this.importe = importe;
		this.descripcion = descripcion;
		this.fecha = fechaPago;
		this.estado = estado;
		this.token = token;
		this.metodoPago = metodoPago;
	}	
	
}

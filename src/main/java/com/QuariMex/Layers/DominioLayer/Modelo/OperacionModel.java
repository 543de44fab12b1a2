/*
 * Holds an operation's id, amount, description, state and payment URL. The amount is kept as a
 * String, and the no-argument constructor leaves every field at its default.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class OperacionModel {
	public String idOperacion;
	public String importe;
	public String descripcion;
	public int estado;
	public String urlPago;

	public OperacionModel() {
	}

	public OperacionModel(String id, String importe, String desc, int estado,
			String urlPago) {
		super();
		idOperacion = id;
		this.importe = importe;
		descripcion = desc;
		this.estado = estado;
		this.urlPago = urlPago;
	}

}

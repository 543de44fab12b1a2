package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

public interface ITelefonoService {
	/**
	 * Takes a JSON string rather than a bare number, and may throw.
	 */
	void Llamar(String json) throws Exception;
	boolean getSimDisponible();
}

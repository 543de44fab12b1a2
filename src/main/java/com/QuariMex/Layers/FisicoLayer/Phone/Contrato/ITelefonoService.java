package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

public interface ITelefonoService {
	/**
	 * Takes the number to dial, and may throw.
	 */
	void Llamar(String numero) throws Exception;
	boolean getSimDisponible();
}

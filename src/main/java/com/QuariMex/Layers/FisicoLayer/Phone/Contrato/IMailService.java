/*
 * Composes an email from a sender address and a recipient address.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

public interface IMailService {
	public void componer(String mailFrom, String mailTo);
}

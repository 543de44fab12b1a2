/*
 * Supplies the default message text used for location attachments.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

public interface IIdiomas {
	String getMensajePorDefectoAdjuntoUbicacion();
}

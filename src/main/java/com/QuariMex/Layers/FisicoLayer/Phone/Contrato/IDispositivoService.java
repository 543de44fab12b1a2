/*
 * Device locale contract: language, plus ISO country and area code that can be both read and set.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

public interface IDispositivoService {
	String getLanguage();
	String getISOCountry();
	String getCodigoArea();
	boolean paisEspecificado();
	void setCodigoArea(String codigo);
	void setISOCountry(String iso);

}

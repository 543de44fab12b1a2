package com.QuariMex.Layers.FisicoLayer.WebService.Factoria;

import com.QuariMex.Layers.FisicoLayer.WebService.Contrato.IGeoWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Contrato.IWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Implementacion.GeoWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Implementacion.WebService;

/**
 * Devuelve las diferentes clases que implementan los servicios.
 */
public class WebServiceServices {

	/**
	 * Each instance is created on the first call and then reused. No lock guards creation.
	 */
	private static IWebService _webService;
	private static IWebService _webServiceEnvio;
	private static IGeoWebService _geoWeb;

	/**
	 * Obtiene el servicio Web.
	 * 
	 * @return Servicio Web.
	 */
	public static IWebService Web() {
		if (_webService == null) {
			_webService = new WebService();
		}

		return _webService;
	}
	
	/**
	 * Obtiene el servicio Web, exclusivo para el servicio de envio de mensajes.
	 * 
	 * @return Servicio Web.
	 */
	public static IWebService WebEnvio() {
		// This is a separate instance from Web(), so message sending never shares that object.
		if (_webServiceEnvio == null) {
			_webServiceEnvio = new WebService();
		}

		return _webServiceEnvio;
	}

	/**
	 * Obtiene el servicio GeoWeb.
	 * 
	 * @return Servicio GeoWeb.
	 */
	public static IGeoWebService geoWeb() {
		if (_geoWeb == null) {
			_geoWeb = new GeoWebService();
		}

		return _geoWeb;
	}
}

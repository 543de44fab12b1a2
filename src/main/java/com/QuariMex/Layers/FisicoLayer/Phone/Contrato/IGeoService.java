/*
 * Location contract: turning tracking on and off, reading the current or a default position,
 * waiting for a fix through a callback, and async geocoding in both directions.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;

public interface IGeoService {
	void activarGeolocalizacion();
	void activarGeolocalizacion(IActionEx<GeoPosicionModel> onResult);
	void desactivarGeolocalizacion();
	void esperarPosicionActual(IActionEx<GeoPosicionModel> onResult);
	/**
	 * Synchronous read that declares Exception, unlike the callback-based esperarPosicionActual.
	 */
	GeoPosicionModel getPosicionActual() throws Exception;
	GeoPosicionModel getPosicionPorDefecto();
	void getDireccionAsync(final GeoPosicionModel posModel, final IActionEx<String> onResult);
	void getLocationFromAddressAsync(final String address, final IAction<GeoPosicionModel> onResult);
	void abrirMapa(GeoPosicionModel posModel, Context context);
	String getTextoDistancia(double distancia);

}

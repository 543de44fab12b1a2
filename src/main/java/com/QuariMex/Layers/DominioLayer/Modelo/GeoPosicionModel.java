/*
 * Holds a latitude/longitude pair in degrees. It can be built from numbers, from a "lat,lon"
 * string or from a Maps LatLng. It measures great-circle distance to another point and looks up a
 * street address through the phone geo service.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.google.android.gms.maps.model.LatLng;

public class GeoPosicionModel {
	/**
	 * Radius in metres, so getDistancia returns metres.
	 */
	private static final double EARTH_RADIUS=6378100.0;

	public double latitud;	
	public double longitud;
	
	private String _direccion=null;
	
	public GeoPosicionModel(double latitud, double longitud) {
		this.latitud = latitud;
		this.longitud = longitud;
	}
	
	/**
	 * Expects the "lat,lon" form that toString produces. Text without a comma throws
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public GeoPosicionModel(String latLon ) {		
		String[] pos = latLon.split(","); 
		this.latitud = Double.parseDouble(pos[0]);
		this.longitud = Double.parseDouble(pos[1]);
	}

	
	public GeoPosicionModel(LatLng latlng) {
		this.latitud = latlng.latitude;
		this.longitud = latlng.longitude;		
	}
	
	/**
	 * Uses the spherical law of cosines on the two points after converting degrees to radians.
	 */
	public double getDistancia( GeoPosicionModel destino ) {
		double lat1 = Math.PI * this.latitud / 180;
		double lat2 = Math.PI * destino.latitud / 180;
		double lon1 = Math.PI * this.longitud / 180;
		double lon2 = Math.PI * destino.longitud / 180;

		double senos = Math.sin( lat1 ) * Math.sin( lat2 );
		double cosenos = Math.cos( lat1 ) * Math.cos( lat2 ) * Math.cos( lon2 - lon1 );

		// For identical points, rounding can push the sum just above 1, which would make acos
		// return NaN; clamping to 1 yields 0 instead.
		return Math.acos( Math.min( senos + cosenos, 1 ) ) * EARTH_RADIUS;		
		
	}
	
	@Override
	public String toString()  {
		return latitud + "," + longitud;
	}
	
	public void getDireccionAsync(final IActionEx<String> delegado) {
		// When _direccion is set, answers with it without calling the geo service; a null delegate
		// then means nothing to do.
		if (_direccion != null) {
			if( delegado == null) return;
			delegado.Do(_direccion);
			return;
		}
		PhoneServices.geo().getDireccionAsync(this, delegado);
	}

	
}

/*
 * Holds a company's descriptive data on top of the shared location fields and fetches related data
 * through the ubicaciones service. getOfertasEmpresaAsync asks the service for the offers and,
 * through GetOfertas, stores the returned list in _ofertas. Later async calls answer from that
 * stored list, and getOfertasEmpresa can then return it. Calling getOfertasEmpresa before any load
 * completes throws OfertasNoCargadasException. getUbicacionAsync goes to the service on every call
 * and stores nothing.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Exception.OfertasNoCargadasException;

import java.util.ArrayList;

public class EmpresaModel extends UbicacionModel {
	public int calidad;
	public String ciudad;
	public String codigoPostal;
	public String fax;
	public int idParaSuscripciones;
	public String longDescription;
	public String movil;
	public String shortDescription;
	public String slogan;
	public String web1;
	public String web2;
	public boolean tieneOfertas;
	public int tieneSuscripciones;	
	
	/**
	 * Null until the first offers load completes; if the service hands back null, it stays null
	 * and the next async call fetches again.
	 */
	private ArrayList<UbicacionModel> _ofertas;
	
	public void getUbicacionAsync( IAction<UbicacionModel> delegado) {
		Services.ubicaciones().getEmpresaById(this.empresaId, new GetEmpresa(delegado));
	}
	
	public void getOfertasEmpresaAsync(IAction<ArrayList<UbicacionModel>> delegado) {
		// Calls made before the first answer arrives each start their own request, and the last
		// answer stored wins.
		if (_ofertas == null) {	
			Services.ubicaciones().getOfertasEmpresaAsync(this.empresaId, new GetOfertas(delegado));
		} else if (delegado != null) {
			delegado.Do(_ofertas);
		}
	}
	
	public ArrayList<UbicacionModel> getOfertasEmpresa() throws OfertasNoCargadasException {
		if (_ofertas == null) {
			throw new OfertasNoCargadasException();
		}
		return _ofertas;
	}
	private class GetOfertas implements IAction<ArrayList<UbicacionModel>> {
		private IAction<ArrayList<UbicacionModel>> _delegado;
		
		
		public GetOfertas(IAction<ArrayList<UbicacionModel>> delegado) {
			_delegado =  delegado;
		}
		
		public void Do(ArrayList<UbicacionModel> data) {
			_ofertas = data;
			if (_delegado != null) {
				_delegado.Do(data);
			}
		}
	}
		
	/**
	 * Passes the fetched location straight to the caller without keeping it, unlike GetOfertas.
	 */
	private class GetEmpresa implements IAction<UbicacionModel> {
		private IAction<UbicacionModel> _delegado;
		
		
		public GetEmpresa(IAction<UbicacionModel> delegado) {
			_delegado =  delegado;
		}
		public void Do(UbicacionModel data) {
			if (_delegado != null) {
				_delegado.Do(data);
			}
		}
	}
	

}

/*
 * An offer location with dates, prices and a lazily fetched owning company. getEmpresaAsync asks
 * the ubicaciones service for the company by empresaId and, through GetEmpresa, stores the result
 * so that getEmpresa returns it afterwards. Before that first answer, getEmpresa returns null.
 * getUbicacionAsync fetches the offer itself again by id without storing it.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;

public class OfertaModel extends UbicacionModel {
	
	public String fechaFin = null;
	public String fechaInicio = null;
	/**
	 * Both prices hold -1 until they are set.
	 */
	public double precioOriginal = -1;
	public double precioDescuento = -1;	
	public int tokappUserId;
	
	private EmpresaModel _empresa;
	
	public void getEmpresaAsync(IAction<UbicacionModel> delegado ) {
		Services.ubicaciones().getEmpresaById(this.empresaId, new GetEmpresa(delegado));
	}
	
	public EmpresaModel getEmpresa() {
		return _empresa;
	}
	@Override
	public void getUbicacionAsync( IAction<UbicacionModel> delegado ) {
		// Looks the offer up by its own id, whereas the company lookup uses empresaId.
		Services.ubicaciones().getOfertaById(this.id, new GetOferta(delegado));
	}
	private class GetOferta implements IAction<UbicacionModel> {
		private IAction<UbicacionModel> _delegado;
		
		public GetOferta(IAction<UbicacionModel> delegado) {
			_delegado = delegado;
		}

		public void Do(UbicacionModel data) {
			if (_delegado != null) {
				_delegado.Do(data);
			}
		}
	}

	private class GetEmpresa implements IAction<UbicacionModel> {
		private IAction<UbicacionModel> _delegado;
		
		public GetEmpresa(IAction<UbicacionModel> delegado) {
			_delegado = delegado;
		}
		public void Do(UbicacionModel data) {
			// The cast throws ClassCastException if the service hands back a location that is not
			// an EmpresaModel.
			_empresa = (EmpresaModel) data;
			if (_delegado != null) {
				_delegado.Do(data);
			}
		}
	}

}

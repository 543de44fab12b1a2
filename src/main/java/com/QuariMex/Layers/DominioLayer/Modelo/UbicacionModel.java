/*
 * Base for places such as companies and offers: it holds shared location data and lazily loads a
 * thumbnail and comments through the geo web service. Each subclass supplies getUbicacionAsync.
 * getThumbAsync and getComentariosAsync fetch once, store the answer in bitmapLogo or
 * _comentarios, and answer later calls from the stored value. getComentarios returns null until
 * the first comments load finishes.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Implementacion.UbicacionesService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;

public abstract class UbicacionModel {
	public int id;
	public int empresaId;
	public int sectorId;
	public int tipo;
	public SparseArray<Bitmap> galeriaBitmap;
	public ArrayList<Integer> galeria;
	public String nombre;
	public String descripcion;
	public GeoPosicionModel posicion;
	public String direccion;
	public String telefono;
	public int logoId;
	public double distancia;
	public int puntuacion;
	public String email;
	public Object bitmapLogo;
	public int permitirComentarios;
	public float score;
	
	private ArrayList<ComentarioModel> _comentarios;
	
	/**
	 * Combines tipo and id so that places of different kinds do not clash; tipo 2 with id 15 gives
	 * "2.15".
	 */
	public String getIdUnico() {
		return this.tipo + "." + this.id;
	}
	
	public abstract void getUbicacionAsync( IAction<UbicacionModel> delegado );
	
	public void getThumbAsync(final IAction<Object> delegado) {
		// A logoId of 0 means no logo, and the delegate is never called.
		if(this.logoId != 0) {
			if (this.bitmapLogo == null) {	
				WebServiceServices.geoWeb().cargarImagen(this.logoId, UbicacionesService.IMAGEN_THUMB, new IAction<Object>() {
					
					@Override
					public void Do(Object data) {
						// A null image is neither stored nor passed on, so the delegate gets no
						// call and the next request fetches again.
						if (data !=null) {
							bitmapLogo = data;
							if (delegado != null) {
								delegado.Do(data);
							}
						}
					}
				});
			} else if ( delegado != null){
				delegado.Do(this.bitmapLogo);
			}
		
		}		
		
	}

	public void getComentariosAsync(final IAction<ArrayList<ComentarioModel>> delegado) {
		if (this._comentarios == null) {
			// Requests made before the first answer arrives each start their own fetch.
			WebServiceServices.geoWeb().getComentariosAsync(this, new IAction<ArrayList<ComentarioModel>>() {

				@Override
				public void Do(ArrayList<ComentarioModel> data) {
					// A null result is stored as null, so the next call fetches again.
					_comentarios = data;
					if (delegado != null) {
						delegado.Do(data);
					}
					
				}
			});
		} else if (delegado != null) {
			delegado.Do(_comentarios);
		}
	}
	
	public ArrayList<ComentarioModel> getComentarios() {
		return this._comentarios;
	}
	
	/**
	 * Uses the id passed in, not this place's own id or logoId.
	 */
	public String getImageUrl(int id) {
		return WebServiceServices.geoWeb().getImageUrl(id);
	}
}

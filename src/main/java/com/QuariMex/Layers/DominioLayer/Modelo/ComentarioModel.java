/*
 * Comment with text, a creator name and two image ids whose thumbnails load lazily through
 * WebServiceServices.geoWeb() and are cached per instance.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Implementacion.UbicacionesService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

public class ComentarioModel 
{
	public int idImagenCreador, idImagenComentario;
	public String nombreCreador;
	public String texto;
	public String imagen, foto;
	
	private Object _bitmapImagenComentario, _bitmapImagenCreador;
	
	public ComentarioModel(int idImagenCreador, int idImagenComentario, String texto)
	{
		this.idImagenCreador = idImagenCreador;
		this.idImagenComentario = idImagenComentario;
		this.texto = texto;
	}
	
	public ComentarioModel()
	{
	}
	
	public void cargarImagen(final IAction<Object> delegado)
	{
		// An id of 0 returns without calling delegado. A cached image is passed back at once;
		// otherwise the thumbnail is fetched and delegado runs when the loader calls back.
		if (idImagenComentario == 0) return;
		
		if (_bitmapImagenComentario == null)
		{
			WebServiceServices.geoWeb().cargarImagen(idImagenComentario, UbicacionesService.IMAGEN_THUMB, new IAction<Object>()
			{
				@Override
				public void Do(Object imagen) 
				{
					// The image is cached only when it is non-null and a delegado was given, so in
					// other cases the next call fetches again.
					if (imagen != null && delegado != null)
					{
						_bitmapImagenComentario = imagen;
						delegado.Do(imagen);
					}
				}				
			});
		}
		else delegado.Do(_bitmapImagenComentario);
	}
	
	public void cargarImagenCreador(final IAction<Object> delegado)
	{
		// Works like cargarImagen, but for the creator's image and with its own cache field.
		if (idImagenCreador == 0) return;
		
		if (_bitmapImagenCreador == null)
		{
			WebServiceServices.geoWeb().cargarImagen(idImagenCreador, UbicacionesService.IMAGEN_THUMB, new IAction<Object>()
			{
				@Override
				public void Do(Object imagen) 
				{
					if (imagen != null && delegado != null)
					{
						_bitmapImagenCreador = imagen;
						delegado.Do(imagen);
					}
				}				
			});
		}
		else delegado.Do(_bitmapImagenCreador);
	}
}

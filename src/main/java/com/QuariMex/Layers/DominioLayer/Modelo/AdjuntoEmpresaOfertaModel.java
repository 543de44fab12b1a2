/*
 * Shared base for company and offer attachments: it keeps an id and a name, and reports the name
 * synchronously as the default message.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

public abstract class AdjuntoEmpresaOfertaModel extends AdjuntoModel
{
	public int id;	
	private String _nombre;

	public AdjuntoEmpresaOfertaModel(int id, String nombre)
	{
		this.id = id;		
		_nombre = nombre;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 
	{
		if (delegado != null) delegado.Do(_nombre);
	}
}

/*
 * Company attachment: the parent keeps the id and name; this reports the company attachment type.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class AdjuntoEmpresaModel extends AdjuntoEmpresaOfertaModel
{
	public AdjuntoEmpresaModel(int id, String nombre)
	{
		super(id, nombre);
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_EMPRESA;
	}
}

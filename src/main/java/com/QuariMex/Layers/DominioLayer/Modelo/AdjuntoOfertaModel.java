/*
 * Offer attachment: the parent keeps the id and name; this reports the offer attachment type.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class AdjuntoOfertaModel extends AdjuntoEmpresaOfertaModel
{
	public AdjuntoOfertaModel(int id, String nombre)
	{
		super(id, nombre);
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_OFERTA;
	}
}

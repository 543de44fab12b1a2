/*
 * Attachment holding a uri string and reporting the reply-request type; its default-message method
 * does nothing, so the callback is never called.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

public class AdjuntoRespuestaModel extends AdjuntoModel
{
	public String uri;
	
	public AdjuntoRespuestaModel(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_SOLICITA_RESPUESTA;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 	
	{
	}
}

/*
 * Attachment holding a uri string and reporting the send-reply type; its default-message method
 * does nothing, so the callback is never called.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

public class AdjuntoEnviarRespuestaModel extends AdjuntoModel
{
	public String uri;
	
	public AdjuntoEnviarRespuestaModel(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_ENVIAR_RESPUESTA;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 	
	{
	}
}

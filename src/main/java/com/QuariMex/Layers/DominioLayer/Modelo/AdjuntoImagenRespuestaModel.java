/*
 * Image attachment that asks for a reply; it reads ubicacion and responder from a JSON uri, and
 * its default-message method never calls the callback.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjuntoImagenRespuestaModel extends AdjuntoModel
{
	public String uri;
	public String ubicacion, responder;
	
	public AdjuntoImagenRespuestaModel(String uri)
	{
		this.uri = uri;
		if (this.uri != null)
		{
			try
			{
				// Malformed JSON or a missing key prints the trace and leaves the fields not yet
				// read as null.
				JSONObject json = new JSONObject(uri);
				
				ubicacion = json.getString("ubicacion");
				responder = json.getString("responder");			
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_IMAGEN_SOLICITA_RESPUESTA;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 	
	{
	}
}

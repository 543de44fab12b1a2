/*
 * Payment attachment parsed from a JSON uri holding the keys operation, amount, description and
 * url.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

import org.json.JSONException;
import org.json.JSONObject;

//Modelo transacional que corresponde a la funcionalidad de pago a traves de un adjunto
public class AdjuntoPagoModel extends AdjuntoModel
{
	public String uri;
	public int id;
	public int estado;
	public String importe;
	public String operacion;
	public String urlPagoWeb;
	public String concepto;

	public AdjuntoPagoModel(String uri, int estado)
	{
		// getTipo returns this value exactly as given, so the type code comes from the caller
		// rather than from a constant.
		this.estado = estado;
		this.uri = uri;
		
		if (this.uri != null)
		{
			try
			{
				// A parse error or a missing key prints the trace and leaves that field, and every
				// field read after it, null.
				JSONObject json = new JSONObject(uri);
				
				operacion = json.getString("operation");
				importe = json.getString("amount");			
				concepto = json.getString("description");
				urlPagoWeb = json.getString("url");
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
		return estado;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 
	{
	}
}

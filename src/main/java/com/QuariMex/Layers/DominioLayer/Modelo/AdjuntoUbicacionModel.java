/*
 * Location attachment wrapping a GeoPosicionModel, built either from one or from its string form.
 * Its default message is the position's address, resolved asynchronously, with the language's
 * default location text as the fallback.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;

public class AdjuntoUbicacionModel extends AdjuntoModel
{
	public GeoPosicionModel posicion;
	
	public AdjuntoUbicacionModel(String ubicacion)
	{
		setUbicacionFromString(ubicacion);
	}
	
	public AdjuntoUbicacionModel(GeoPosicionModel ubicacion)
	{
		posicion = ubicacion;
	}

	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_UBICACION;
	}

	@Override
	public void getMensajePorDefectoAsync(final IAction<String> delegado) 
	{
		if (posicion != null)
		{
			posicion.getDireccionAsync(new IActionEx<String>()
			{
				@Override
				public void Do(String direccion) 
				{
					// An empty address or a lookup error falls back to the default location text,
					// so delegado is called on both outcomes of the lookup.
					if (direccion.equals("")) direccion = PhoneServices.idiomas().getMensajePorDefectoAdjuntoUbicacion();
					
					if (delegado != null) delegado.Do(direccion);
				}
				
				@Override
				public void Error(Exception exc) 
				{
					Services.logger().registrarExcepcion(exc);
					
					if (delegado != null) delegado.Do(PhoneServices.idiomas().getMensajePorDefectoAdjuntoUbicacion());					
				}
			});
		}
		else
		{
			if (delegado != null) delegado.Do(PhoneServices.idiomas().getMensajePorDefectoAdjuntoUbicacion());
		}		
	}
	
	public void setUbicacionFromString(String ubicacion)
	{
		// Null or empty text clears the position, so the default message falls back to the default
		// location text.
		if (ubicacion != null && !ubicacion.equals("")) posicion = new GeoPosicionModel(ubicacion);
		else posicion = null;
	}
}

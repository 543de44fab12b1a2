/*
 * Image attachment holding a uri. Its default message is the localized image attachment string
 * resource, passed synchronously to the callback on the calling thread.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokapp.R;

public class AdjuntoImagenModel extends AdjuntoModel
{
	public String uri;
	
	public AdjuntoImagenModel(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	public int getTipo() 
	{
		return MensajeChatModel.TIPO_ADJUNTO_IMAGEN;
	}

	@Override
	public void getMensajePorDefectoAsync(IAction<String> delegado) 
	{
		if (delegado != null) delegado.Do(ApplicationService.getAppContext().getString(R.string.textoPorDefectoAdjuntarImagen));
	}
}

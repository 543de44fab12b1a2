package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IIdiomas;
import com.QuariMex.tokapp.R;

/**
 * Texts in the device language, read from the app resources.
 */
public class Idiomas implements IIdiomas {

	@Override
	public String getMensajePorDefectoAdjuntoUbicacion() {
		return ApplicationService.context.getResources().getString(R.string.mensajePorDefectoAdjuntoUbicacion);
	}
}

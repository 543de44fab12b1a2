/*
 * Sector catalogue contract: full models or names only, plus an initial load and a sync.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;

import java.util.ArrayList;

public interface ISectores {
	ArrayList<SectorModel> getSectores();
	ArrayList<String> getSectoresNombres();
	void sincronizar();
	void cargaInicial();



	
}

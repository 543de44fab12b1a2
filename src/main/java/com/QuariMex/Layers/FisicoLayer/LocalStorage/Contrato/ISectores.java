/*
 * Contract for sectors: asynchronous synchronization, then access to the sector list, the sector
 * names, image downloads and a Bitmap per sector id.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import android.graphics.Bitmap;

import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;

import java.util.ArrayList;

public interface ISectores {

	public abstract void sincronizarAsync();

	public abstract ArrayList<SectorModel> getSectores();

	public abstract void descargaImagenesSectores(ArrayList<SectorModel> sectores);

	public abstract ArrayList<String> getNombresSectores();

	public abstract Bitmap getImagenSector(int sectorId);

	
}

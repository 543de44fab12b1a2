/*
 * Holds a sector's id, name and image name; drawable is left null by the constructor.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class SectorModel {
	public int IdSector;
	public String Sector;
	public String ImagenSector;
	public Object drawable;
	
    public SectorModel( int idSector, String sector, String imagenSector) {
    	this.IdSector=idSector;
    	this.Sector=sector;
    	this.ImagenSector= imagenSector;
    }

}

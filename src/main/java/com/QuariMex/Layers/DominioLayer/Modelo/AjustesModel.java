package com.QuariMex.Layers.DominioLayer.Modelo;

// Modelo para la lista de la pantalla de ajustes
public class AjustesModel 
{
	/**
	 * One settings row: image id, main text and descriptive subtext.
	 */
	public int idImagen;
	public String textoElemento;
	public String subtextoDescriptivo;
	
	public AjustesModel(int idImagen, String textoElemento, String subtextoDescriptivo)
	{
		this.idImagen = idImagen;
		this.textoElemento = textoElemento;
		this.subtextoDescriptivo = subtextoDescriptivo;
	}
}

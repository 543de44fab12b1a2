package com.QuariMex.Layers.DominioLayer.Modelo;

/**
 * Carries only userName, telefono and mail; it has no id or other contact fields.
 */
public class ContactoQueryModel 
{
	//Campos correspondientes a los datos del contacto requeridos para la exploracion desde la capa Fisica
	public String userName;
	public String telefono;
	public String mail;	
}

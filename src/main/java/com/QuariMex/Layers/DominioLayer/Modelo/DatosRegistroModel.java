/*
 * Plain holder for registration form input: user name, display name and two password fields,
 * stored as given without any checks.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class DatosRegistroModel 
{
	public String nombreUsuario;
	public String nombreVisible;
	public String pwd, pwd2;
	
	public DatosRegistroModel(String nombreUsuario, String nombreVisible, String pwd, String pwd2)
	{
		this.nombreUsuario = nombreUsuario;
		this.nombreVisible = nombreVisible;
		this.pwd = pwd;		
		this.pwd2 = pwd2;
	}
}

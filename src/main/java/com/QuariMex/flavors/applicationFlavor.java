package com.QuariMex.flavors;

/**
 * Constantes del sabor de la aplicacion (flavor tokappschool de BuildConfig).
 */
public class applicationFlavor {
	public static final boolean EsSchool = true;
	public static final boolean EsNavarra = false;
	public static final boolean EsPontevedra = false;
	public static final boolean ValidarTelefonoConFBAccountkit = false;
	public static final boolean fotosRedondas = true;
	/** Recursos de mascara y contorno de las fotos cuadradas; 0 = sin mascara. */
	public static final int mascaraFotos = 0;
	public static final int contornoFotos = 0;
	/** Sitios web entre los que elige el usuario; uno solo = sin eleccion. */
	public static final String[] sitios = { "school" };
	public static final String[] UrlRedesSociales1 = {};
	public static final String[] UrlRedesSociales2 = {};
}

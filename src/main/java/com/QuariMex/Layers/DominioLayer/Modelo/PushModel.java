/*
 * Pairs a push type code, such as the TIPO_ constants, with its content. tipo is package-private,
 * so only code in this package can read it.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class PushModel {
	
	public static final int TIPO_MENSAJE_CHAT=0;
	public static final int TIPO_PASSWORD=1;
	public static final int TIPO_MENSAJE_RECIBIDO=2;
	int tipo;
	public String contenido;
	
    public PushModel( int tipo, String contenido) {
        this.tipo = tipo;
        this.contenido = contenido;
    }
    
	
}

/*
 * Carries a user's nick, name and password as one value, all set together by the constructor.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class EnvioDatosServidorRequestModel {
	
    public String nick;
    public String nombre;
    public String pwd;
    
    public EnvioDatosServidorRequestModel(String nick, String nombre, String pwd) {
        this.nick = nick;
        this.nombre = nombre;
        this.pwd=pwd;
    }
}

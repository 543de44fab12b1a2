/*
 * Carries an id, a key string and a nick as one value, all set by the constructor.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class RecuperarPwdMailModel {
	
	
    public int id;
    public String clave;
    public String nick;
    
    public RecuperarPwdMailModel(int id, String clave, String nick) {
        this.id = id;
        this.clave = clave;
        this.nick = nick;
    }

	

}

/*
 * Pairs an error value with an id; both are boxed Integer, so either may be null.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class EnvioDatosServidorResponseModel {

    public Integer error;
    public Integer id;
    
    public EnvioDatosServidorResponseModel(Integer error, Integer id) {
        this.error = error;
        this.id = id;
    }
	

}

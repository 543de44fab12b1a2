/*
 * Holds one batch of chat messages plus the hayMas flag; a new instance starts with an empty list
 * and the flag false.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import java.util.ArrayList;

public class ListaMensajesModel {
    public boolean hayMas;
    public ArrayList<MensajeChatModel> mensajes;

    public ListaMensajesModel() {
        hayMas = false;
        mensajes = new ArrayList<MensajeChatModel>();
    }

}

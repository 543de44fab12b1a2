/*
 * Chat message describing a group membership event, with its fields read from a JSON text.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeChatEventoModel extends MensajeChatModel {
    public int idContactoEvento;
    public static final int _TIPO_EVENTO_ENTRAINTEGRANTE = 1;
    public static final int _TIPO_EVENTO_SALEINTEGRANTE = 2;
    public int accion;
    /**
     * Requires "accion" and "mensaje", else JSONException is thrown. "id" is optional: when it is
     * missing or null, idContactoEvento keeps its earlier value.
     */
    public void setMensaje( String texto_json ) throws JSONException {
        JSONObject obj = new JSONObject(texto_json);
        this.accion = obj.getInt("accion");
        this.mensaje = obj.getString("mensaje");
        if (!obj.isNull("id")) {
            this.idContactoEvento = obj.getInt("id");
        }
    }
}

/*
 * Extends a chat message with recipient ids, an attachment path and send bookkeeping. It converts
 * the recipient list to and from a comma-separated string. It also keeps two static listeners, one
 * told when a message is sent and one when a message is delivered.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

import java.util.ArrayList;

public class MensajeChatEnvioModel extends MensajeChatModel {
    public ArrayList<Integer> destinos;
    public String rutaAdjunto;
    public int salidaId;
    public long timeStamp;

    public MensajeChatEnvioModel() {
        destinos = new ArrayList<Integer>();
    }

    /**
     * Joins ids with commas, adding one before every id after the first; [3,7,12] gives "3,7,12"
     * and an empty list gives "".
     */
    public String destinosString() {
        StringBuilder destinos_tmp = new StringBuilder();
        for ( Integer id : this.destinos) {
            if (!destinos_tmp.toString().equals(""))
                destinos_tmp.append(",");
            destinos_tmp.append("" + id);
        }
        return destinos_tmp.toString();
    }

    /**
     * Replaces the list rather than appending: "" gives an empty list and "3,7" gives [3,7]. A
     * null string throws NullPointerException, and a non-numeric part throws
     * NumberFormatException.
     */
    public void setDestinosFromString(String destinos) {
        this.destinos = new ArrayList<Integer>();
        if (!destinos.equals("")) {
            for (String st : destinos.split(","))
                this.destinos.add(Integer.parseInt(st));
        }
    }
    
    
    //Notificación de eventos de envío
	private static IAction<MensajeChatEnvioModel> _delegadoMensajeEnviado;
	
	/**
	 * Only one listener is held per event and it is shared by every message; with none set, the
	 * notification is dropped.
	 */
	public static void notificarEnviado(MensajeChatEnvioModel mensaje) {
		if (_delegadoMensajeEnviado != null) {
			_delegadoMensajeEnviado.Do(mensaje);
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null turns notification off.
	 */
	public static void setDelegadoEnviado( IAction<MensajeChatEnvioModel> delegado) {
		  _delegadoMensajeEnviado = delegado;
	}

	private static IAction<Integer> _delegadoMensajeEntregado;
	
	/**
	 * Same single-listener rule as the sent event, keyed by message id.
	 */
	public static void notificarEntregado(int idMensaje) {
		if (_delegadoMensajeEntregado != null) {
			_delegadoMensajeEntregado.Do(idMensaje);
		}
	}
	
	public static void setDelegadoEntregado( IAction<Integer> delegado) {
		  _delegadoMensajeEntregado = delegado;
	}
}

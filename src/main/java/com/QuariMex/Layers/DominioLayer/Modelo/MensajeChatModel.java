/*
 * Represents one chat message with its sender, time, text and an optional attachment whose kind is
 * one of the TIPO_ADJUNTO codes. The time is kept as a Date and exchanged as a "yyyy-MM-dd
 * HH:mm:ss" string. Epoch zero stands for an unknown time: setMomentoFromString stores zero on a
 * parse failure, and momentoToString turns zero back into an empty string. Offer and company
 * attachments can be built from backslash-escaped JSON, and whole messages are built from JSON by
 * the web service layer.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import android.annotation.SuppressLint;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeChatModel {
    public int idMensaje;
    public int idContacto;
    public String nombreRemitente;
    public Date momento;
    public String mensaje;
    public int tipoAdjunto;
    public String urlAdjunto;
    public String miniatura;
    public boolean entregado;
    public String adjunto_descargado="";
    public GeoPosicionModel ubicacion;
    public AdjuntoModel adjunto;
    public int idGrupo;
    public int leido;
    
    public static final int TIPO_ADJUNTO_SIN_ADJUNTO=0;
    public static final int TIPO_ADJUNTO_IMAGEN=1;
    public static final int TIPO_ADJUNTO_UBICACION=2;
    public static final int TIPO_ADJUNTO_VIDEO=3;    
    public static final int TIPO_ADJUNTO_SONIDO=4;
    /**
     * The codes are not contiguous: 0 to 4 for media, 11 to 13 for business items, and 20 to 25
     * for reply and payment steps.
     */
    public static final int TIPO_ADJUNTO_IMAGEN_SOLICITA_RESPUESTA=21;
    public static final int TIPO_ADJUNTO_OFERTA=12;    
    public static final int TIPO_ADJUNTO_EMPRESA=11;
    public static final int TIPO_ADJUNTO_SERVICIO=13;    
	public static final int TIPO_ADJUNTO_SOLICITA_RESPUESTA=20;
	public static final int TIPO_ADJUNTO_ENVIAR_RESPUESTA=22;
	public static final int TIPO_ADJUNTO_PAGO=23;
	public static final int TIPO_ADJUNTO_PAGO_FINALIZADO=24;
	public static final int TIPO_ADJUNTO_PAGO_RECHAZADO=25;

    @SuppressLint("SimpleDateFormat")
	public String momentoToString() {
        try {
            // A null momento throws NullPointerException here, which the catch also turns into "".
            if (this.momento.getTime()==0) return "";
            // A new formatter per call, using the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(this.momento);
        } catch (Exception e) {
            return "";
        }
    }


    @SuppressLint("SimpleDateFormat") public void setMomentoFromString(String momento_mysql) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Only ParseException is caught; it leaves momento at epoch zero, which
            // momentoToString later shows as an empty string.
            this.momento = formatter.parse(momento_mysql);
        }catch (ParseException e) {
            this.momento = new Date();
            this.momento.setTime(0);
        }
    }

    public void setAdjunto ( AdjuntoModel adjunto) {
    	// A null attachment leaves both the type and the current attachment unchanged.
    	if (adjunto == null) return;
    	this.tipoAdjunto = adjunto.getTipo();
    	this.adjunto = adjunto;
    }

	public void setAdjuntoOfertaFromJSON ( String adjuntoOfertaJSON) {
			try {
				// Strips every backslash first, so escaped quotes such as \" become plain quotes
				// the JSON parser accepts.
				adjuntoOfertaJSON = adjuntoOfertaJSON.replace("\\","");
				JSONObject obj = new JSONObject( adjuntoOfertaJSON );
				// Needs an integer "id" and a string "nombre". A missing key throws JSONException,
				// which is logged and leaves the previous attachment and type in place.
				this.adjunto =  new AdjuntoOfertaModel( obj.getInt("id"),obj.getString("nombre")); 
				// The type comes from the attachment object, so tipoAdjunto always matches the
				// attachment just built.
				this.tipoAdjunto = adjunto.getTipo();
			} catch (JSONException e) {
				Services.logger().registrarExcepcion(e);
			}
	}

	public void setAdjuntoEmpresaFromJSON ( String adjuntoEmpresaJSON) {
		try {
			adjuntoEmpresaJSON = adjuntoEmpresaJSON.replace("\\","");
			JSONObject obj = new JSONObject( adjuntoEmpresaJSON );
			this.adjunto =  new AdjuntoEmpresaModel( obj.getInt("id"),obj.getString("nombre")); 
			this.tipoAdjunto = adjunto.getTipo();
		} catch (JSONException e) {
			Services.logger().registrarExcepcion(e);
		}
	}
	/**
	 * Forwards the conversion to the web service layer and returns whatever it builds.
	 */
	public static MensajeChatModel getFromJson(JSONObject objMensaje) {
		return WebServiceServices.Web().getMensajeChatModel(objMensaje);
	}
}

/*
 * Holds a contact or group as public fields that other services fill and read. It also formats the
 * last message time for display, converts the group member list to and from a JSON array of id and
 * name, finds members by id, and loads the group mute date once on first request through
 * Services.contactos(). getNombre re-reads the name from the phone's contacts on each call and
 * overwrites nombre.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Implementacion.ContactosService;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokapp.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactoModel 
{
	public int id;
	public String nombre;
	public String idTokapp;
	public String estado;
	public String comentario;
	public String urlFoto;
	public String telefono;
	public String foto;
	public String mail;
	public String ultimoMensaje;
	public Date horaUltimoMensaje;
	public boolean ultimoNoLeido;
	public boolean bloqueado;
	public String hash;
	public boolean isEmpresa;
	public int tipoGrupo;
	public boolean propietarioGrupo;
	public boolean monologo;
	/**
	 * Group members; only id and nombre are set when they are read from JSON.
	 */
	public ArrayList<ContactoModel> integrantes;
	
	/**
	 * Marks that _silencioHasta was already looked up, so a loaded null is not queried again.
	 */
	private boolean _silencioHastaCargado = false;
	private Date _silencioHasta;

	public void actualizar(ContactoModel c)
	{		
		// This check runs before comentario is overwritten: the name follows the new record only
		// while it still equals the old comment.
		if (comentario != null && comentario.equals(nombre)) nombre = c.nombre;
		
		// Fields not copied here, such as id, hash, tipoGrupo and integrantes, are left unchanged.
		estado = c.estado;		
		comentario = c.comentario;
		foto = c.foto;
		telefono = c.telefono;
		mail = c.mail;
		bloqueado = c.bloqueado;
	}
	
	// Nombre del contacto obtenido a partir de su telefono o mail
	public String getNombre() 
	{
		nombre = PhoneServices.contactos().getNombreContactoPorTelefonoOMail(this);

		return nombre;
	}

	// Asignar tiempo del ultimo mensaje
	public void setUltimoHora(long tiempo)
	{
		horaUltimoMensaje = new Date();
		horaUltimoMensaje.setTime(tiempo);
	}
	
	// Hora del ultimo mensaje intercambiado en un formato conciso
	public String getHoraToString()
	{
		// Requires horaUltimoMensaje to be set; a time of 0 means no message and yields an empty
		// string.
		if (horaUltimoMensaje.getTime() == 0) return "";
		
		long difDate = ApplicationService.getNow().getTime() - horaUltimoMensaje.getTime();
		int diffSec = (int) (difDate / 1000);
		int diffMin = diffSec / 60;
		DateFormat df = null;
		DateFormat hf;
		String texto = "";
		
		// A future time gives a negative difference and also lands in this branch.
		if (diffSec < 60)
		{
			return  (String) ApplicationService.getAppContext().getText(R.string.plantillaTiempoSegundos);
		}
		else if (diffMin < 60)
		{
			// Replaces "#" with the whole minutes: a difference of 150 s gives diffMin 2.
			return ((String)ApplicationService.getAppContext().getText(R.string.plantillaTiempoMinutos)).replace("#", "" + diffMin);
		}
		else
		{			
			// On the same day only the time is shown; on another day the date, a space and the
			// time are shown.
			if (ApplicationService.isSameDay(new Date(), horaUltimoMensaje)) hf = android.text.format.DateFormat.getTimeFormat(ApplicationService.getAppContext());
			else 
			{
				df = android.text.format.DateFormat.getDateFormat(ApplicationService.getAppContext());
				hf = android.text.format.DateFormat.getTimeFormat(ApplicationService.getAppContext());
			}
			
			if (df != null)
			{
				texto = texto.concat(df.format(horaUltimoMensaje));				
			}

			if (hf != null)
			{
				if (df != null) texto = texto.concat(" ");

				texto = texto.concat(hf.format(horaUltimoMensaje));
			}
				
			return texto;
		}
	}
	
	
	//Serializar el listado de integrantes del grupo
	public String integrantesToString()
	{
		// A null or empty list gives "", and so does a JSON error.
		if (integrantes != null && integrantes.size() != 0)
		{
			try
			{
				JSONArray array = new JSONArray();			
				JSONObject json;
				
				for (ContactoModel integrante : integrantes)
				{
					json = new JSONObject();
					
					json.put("id", integrante.id);
					json.put("nombre", integrante.nombre);
					
					array.put(json);
				}
				
				// Produces an array of objects with the keys id and nombre, the format
				// setIntegrantesFromString reads back.
				return array.toString();
			}
			catch (JSONException exc)
			{				
				Services.logger().registrarExcepcion(exc);
				
				return "";
			}
		}
		else return "";
	}
	
	
	// Deserializar el listado de integrantes del grupo
	public void setIntegrantesFromString(String texto)
	{
		if (texto == null || texto.trim().equals(""))
		{
			integrantes = null;
			return;
		}
		
		try
		{
			JSONArray array = new JSONArray(texto);
			
			JSONObject json;
			
			// The list is built locally and assigned only after the whole array parses, so
			// malformed text logs the error and keeps the previous members.
			ArrayList<ContactoModel> integrantes = new ArrayList<ContactoModel>();
			
			ContactoModel contacto;
			
			for (int i = 0; i < array.length(); i++)
			{
				json = array.getJSONObject(i);
				
				contacto = new ContactoModel();
				
				contacto.id = json.getInt("id");
				contacto.nombre = json.getString("nombre");
				
				integrantes.add(contacto);
			}
			
			this.integrantes = integrantes;
		}
		catch (JSONException exc)
		{
			Services.logger().registrarExcepcion(exc);
		}
	}
	
	public String getNombreIntegrante(int id)
	{
		if (integrantes == null) return "";
		
		for (ContactoModel c : integrantes)
		{
			// The first match wins; an unknown id or a missing member list gives "".
			if (c.id == id) return c.nombre;
		}
		
		return "";
	}
	
	public ContactoModel buscarIntegrante(int id)
	{
		if (integrantes == null) return null;
		
		for (ContactoModel c : integrantes)
		{
			if (c.id == id) return c;
		}
		
		return null;
	}
	
	public Date getSilencioHasta()
	{
		if (!_silencioHastaCargado)
		{
			// Plain contacts never have a mute date. Groups ask the contacts service once, and the
			// result, null included, is kept for this instance.
			if (tipoGrupo == ContactosService.CONTACTO) _silencioHasta = null;
			else _silencioHasta = Services.contactos().getSilencioGrupoHasta(id);
			
			_silencioHastaCargado = true;
		}
		
		return _silencioHasta;
	}
	
	public String getIdUnico()
	{
		// Type and id are joined with no separator: tipoGrupo 1 and id 23 give "123".
		return "" + tipoGrupo + id;
	}
}

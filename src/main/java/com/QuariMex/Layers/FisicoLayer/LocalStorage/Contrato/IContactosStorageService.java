package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Contrato que pretende imponer el intercambio de contactos (simples y grupos) entre 
 * el almacenamiento físico y los clientes requieran estos datos. 
 * 
 * Además implementa delegados para gestionar eventos de cambio del estado de los contactos.
 */
public interface IContactosStorageService {
	//----------------------------------------------------------------------------------------------------------------	
	//					Funciones para trabajar con contactos
	//----------------------------------------------------------------------------------------------------------------	
	ArrayList<ContactoModel> getContactos();
	ArrayList<ContactoModel> getContactosEmpresa();

	/**
	 * conGrupos adds the groups to the contacts.
	 */
	ArrayList<ContactoModel> getContactosAlfabeticamente(boolean conGrupos);

	ArrayList<ContactoModel> getContactosPorUltimoMensaje();
	
	ContactoModel getContacto(int id);

	/**
	 * Groups are also returned as ContactoModel, but through their own lookup by id.
	 */
	ContactoModel getGrupo(int id);

	void guardarContacto(ContactoModel contacto);
	void guardarContactos(ArrayList<ContactoModel> nuevosContactos);

	/**
	 * Removal takes both the contact id and its tipoContacto, 0 for a contact.
	 */
	void eliminarContacto(int id, int tipoContacto);
	/**
	 * Silences the group until fecha; getSilencioGrupoHasta reads that date back.
	 */
	void silenciarGrupo(int idGrupo, Date fecha);
	Date getSilencioGrupoHasta(int idGrupo);

	/**
	 * Registers the single IAction used to report contact changes.
	 */
	void setDelegadoCambiosEnContactos(IAction<Void> delegado);

	void guardarEdicionContacto(ContactoModel contacto);
	
	/**
	 * The only contact operation here that declares a checked Exception.
	 */
	void bloquear(int contactoId , boolean valor) throws Exception;
	
	void asignarFoto(int contactoId, String fotoLocalPath);
	
	//------------------------------------------------Sincronizacion contacto--------------------------------------------------------------------------------------------
	void aplicarEventoGrupo(MensajeChatEventoModel mensaje);
	/**
	 * Overload with an extra inicio flag; the other overload omits it.
	 */
	void actualizarContactosAsync(Context ctx, boolean inicio);
	void actualizarContactosAsync(Context ctx);
	//------------------------------------------------PRE-CHAT--------------------------------------------------------------------------------------------
	void marcarUltimoMensajeYaLeidoAsync(ConversacionModel conv);
	//-------------------------------------------------------------------------------------------------------------
	void setHashContactosNULL();
	void forzarDescubrirContactos();
}

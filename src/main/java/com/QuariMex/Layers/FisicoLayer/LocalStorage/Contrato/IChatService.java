/*
 * Contract for local chat message storage: saving, reading state, loading, deleting and editing
 * messages. Every method ending in Async returns void, and two of them hand their result to an
 * IAction callback, so callers must take the data there rather than from a return value.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;

import java.util.ArrayList;

public interface IChatService {
	
	ArrayList<Integer> getSinEntregar();

	void guardarMensaje(MensajeChatModel mensaje);
	void guardarMensajes(ArrayList<MensajeChatModel> messages);
	void cargarMensajesSinRecibirAsync();
	
	void enviarAsync(MensajeChatEnvioModel msgEnvio , ConversacionModel conv);
	
	void marcarMensajeLeido(int mensajeId);
	int mensajesSinLeer();
	
	 /**
	  * Unlike cargarMensajesAsync, returns its ListaMensajesModel directly, selected by
	  * interlocutor id, group type and the posterioresA bound.
	  */
	 ListaMensajesModel cargarMensajesPosteriores(int interlocutorId , int tipoGrupo , int posterioresA);
	 void cargarMensajesAsync(Context ctx, ConversacionModel conv, int desde, IAction<ListaMensajesModel> action);
	 /**
	  * Takes long ids, while the other methods use int message ids.
	  */
	 void comprobarEstadoMensajeSalidaAsync(ArrayList<Long> ids, IAction<MensajeChatEnvioModel> onCompruebaEstadoMensajeSalidaAction);
	 
	 /**
	  * Deleting one message needs the message, contact and group ids together.
	  */
	 void borrarMensajeById(int idMensaje , int idContacto , int idGrupo);
	 void borrarHistorialMensajes();	 
	 /**
	  * Like borrarMensajeById, needs the contact id and the group id together.
	  */
	 void borrarHistorialContacto(int contactoId, int grupoId);	 

	//------------Funciones para edición -------------------------------------------------------------------------------------
	void actualizarTipoAdjunto(int mensajeId , int tipoAdjunto);
	void editaTextoMensaje(int mensajeId , String mensaje);
	
	
}

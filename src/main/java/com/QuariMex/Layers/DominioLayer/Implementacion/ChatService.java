/*
 * Implements the chat domain operations over the web service and local chat storage. sincronizar
 * downloads new messages, saves them locally, applies group events to contacts on a separate
 * thread, and, when a conversation is open, adds later cached messages and filters the list down
 * to that conversation. Outgoing messages are tracked as in transit in a static sparse array keyed
 * by their timeStamp. Incoming messages wait in a buffer until a delegate is set, and are then
 * delivered and removed. Several operations start a plain Thread and return at once, so their
 * delegates run off the caller's thread.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import androidx.collection.LongSparseArray;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IChatService;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionGrupoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatService implements IChatService {

	// Caja de mensajes salientes, indexada por timeStamp
	private static LongSparseArray<Object> _hashMensajesSalida;
	/**
	 * Receives each incoming message; while it is null, NotificarNuevoMensaje keeps messages in
	 * _listaRecibidos.
	 */
	private IAction<MensajeChatModel> _delegadoNotificarNuevoMensaje;
	// Bandeja entrada temporal para cuando llega un mensaje sin delegado configurado
	private ArrayList<MensajeChatModel> _listaRecibidos;
	/**
	 * Set by setHayNuevosMensajes and read by hayMensajesSinDescargar; after construction nothing
	 * in this class sets it back to false.
	 */
	private boolean _hayNuevosMensajes;
	/**
	 * Invoked by notificarEscribiendo with the id of the contact who is typing.
	 */
	private IAction<Integer> _delegadoEscribiendo;
	// Notifica cambios en mensajes sin leer
	private IAction<Integer> _delegadoCambioMensajesSinLeer;
	// Constantes
	public static final int ESTADO_MENSAJE_SALIDA_PENDIENTE = 0,
							ESTADO_MENSAJE_SALIDA_EN_CAMINO = 1;

	public ChatService() {
		_hayNuevosMensajes = false;
		_delegadoNotificarNuevoMensaje = null;
		_delegadoCambioMensajesSinLeer = null;

		// The table is static, so building another ChatService replaces it for every instance and
		// drops any messages marked as in transit.
		_hashMensajesSalida = new LongSparseArray<>();
	}

	/**
	 * Descarga los mensajes nuevos, los guarda en cache y devuelve los de la conversacion abierta
	 *
	 * @param conSQuien
	 * 		conversacion abierta, o null para devolver todos los descargados
	 *
	 * @return ArrayList<MensajeChatModel>
	 */
	public ArrayList<MensajeChatModel> sincronizar( ConversacionModel conSQuien,
													int ultimoIdCache,
													boolean huyendoHaciaAdelante)
	{
		ArrayList<MensajeChatModel>	conversacionAbierta;
		// Zero means "not this kind of interlocutor"; both stay 0 when there is no conversation or
		// it is neither a contact nor a group conversation.
		int idContacto = 0, idGrupo = 0;

		// Identifica el interlocutor de la conversacion
		if(conSQuien != null)
		{
			if(conSQuien instanceof  ConversacionContactoModel)
				idContacto = conSQuien.idInterlocutor;
			else if(conSQuien instanceof ConversacionGrupoModel)
				idGrupo = conSQuien.idInterlocutor;
		}

		// Actualiza historico en cache
		ArrayList<MensajeChatModel> listaDeMensajesYaCacheados = new ArrayList<>();
		// Blocking web call; whatever it returns is saved and becomes the base of the result.
		listaDeMensajesYaCacheados.addAll(WebServiceServices.Web().getNuevosMensajesChat( idContacto,idGrupo, huyendoHaciaAdelante));
		// The last downloaded message sets the new cache point. For example, if ids 40, 41 and 42
		// arrive, ultimoIdCache becomes 42; if nothing arrives, the caller's value is kept.
		ultimoIdCache = listaDeMensajesYaCacheados.size()>0?(listaDeMensajesYaCacheados.get(listaDeMensajesYaCacheados.size()-1)).idMensaje:ultimoIdCache;

		// The download is stored before group events are applied and before the database is read
		// for later messages.
		LocalStorageServices.chat().guardarMensajes( listaDeMensajesYaCacheados);

		// modifica la lista de miembros
		procesarCambiosEnGruposAsync(new ArrayList<>(listaDeMensajesYaCacheados));

		// With no conversation open, the downloaded messages are returned unfiltered.
		if( conSQuien != null)
		{
			// ultimo id cacheado => recoge de BBDD los mensajes posteriores
			if( ultimoIdCache!=0)
				listaDeMensajesYaCacheados.addAll((LocalStorageServices.chat().cargarMensajesPosteriores(conSQuien.idInterlocutor, conSQuien.tipoInterlocutor, ultimoIdCache)).mensajes);

			// filtra los mensajes de la conversacion abierta y los devuelve
			conversacionAbierta = new ArrayList<>();
			for(MensajeChatModel mensaje : listaDeMensajesYaCacheados)
			{
				// A group conversation matches on idGrupo alone. A contact conversation also needs
				// idGrupo 0, so a group message sent by that contact is left out: with idContacto
				// 7, a message with idContacto 7 and idGrupo 3 is skipped.
				if(	(idGrupo==0 && idContacto==mensaje.idContacto && mensaje.idGrupo==0) || (idGrupo!=0 && mensaje.idGrupo==idGrupo))
					conversacionAbierta.add(mensaje);
			}
			return conversacionAbierta;
		}

		return listaDeMensajesYaCacheados;
	}

	/**
	 * Gets a copy of the list because sincronizar keeps appending to its own list after this
	 * thread starts, and iterating a list while it changes can throw
	 * ConcurrentModificationException.
	 */
	private void procesarCambiosEnGruposAsync(final ArrayList<MensajeChatModel> mensajes)
	{
		// Aplica los eventos de grupo recibidos
		class Task implements Runnable {
			@Override
			public void run() {
				for(MensajeChatModel mensaje : mensajes)
				{
					// Only event messages change group data; ordinary chat messages are skipped.
					if( !(mensaje instanceof MensajeChatEventoModel))
						continue;
					LocalStorageServices.contactos().aplicarEventoGrupo((MensajeChatEventoModel)mensaje);
				}
			}
		}
		Task task = new Task();
		// Fire and forget: sincronizar does not wait, so group changes may not be applied yet when
		// its result is returned.
		new Thread(task).start();
	}

	/**
	 * Enviar un mensaje
	 */
	public void enviar( MensajeChatEnvioModel mensaje, ConversacionModel conversacion)
	{
		LocalStorageServices.chat().enviarAsync( mensaje, conversacion);
	}

	public void comprobarEstadoMensajeSalidaAsync( ArrayList<Long> idsEnviados, IAction<MensajeChatEnvioModel> delegado)
	{
		LocalStorageServices.chat().comprobarEstadoMensajeSalidaAsync( idsEnviados, delegado);
	}

	public boolean chatActivoCon( ContactoModel contacto)
	{
		return ApplicationService.chatActivoCon( contacto);
	}

	public void borrarHistorialMensajes()
	{
		LocalStorageServices.chat().borrarHistorialMensajes();
	}

	public void sincronizar()
	{
		// Null conversation and cache point 0 download everything new; the returned list is
		// discarded.
		sincronizar( null,0,false);
	}

	public void borrarMensajeById( int idMensaje, int idContacto, int idGrupo) {
		LocalStorageServices.chat().borrarMensajeById( idMensaje, idContacto,  idGrupo);
	}

	public void eliminarHistorialContacto( int idInterlocutor, int tipoInterlocutor) {
		LocalStorageServices.chat().borrarHistorialContacto( idInterlocutor, tipoInterlocutor);
	}

	public void setEstadoMensajeSalida( MensajeChatEnvioModel mensaje, int nuevoEstado)
	{
		// EN_CAMINO adds the message to the outgoing table and PENDIENTE removes it from the
		// table; any other value changes nothing.
		if( nuevoEstado==ESTADO_MENSAJE_SALIDA_EN_CAMINO)
			setMensajeEnviando( mensaje);
		else if( nuevoEstado==ESTADO_MENSAJE_SALIDA_PENDIENTE)
			setMensajeEnviado( mensaje);
	}

	public void setMensajeEnviado( MensajeChatEnvioModel mensaje)
	{
		// Entries are keyed by timeStamp, so two messages with the same timestamp share one slot.
		if( _hashMensajesSalida.get( mensaje.timeStamp, null) != null)
			_hashMensajesSalida.remove( mensaje.timeStamp);
	}

	public void setMensajeEnviando( MensajeChatEnvioModel mensaje)
	{
		// Put only when the slot is empty, so the first message stored under a timestamp stays
		// there.
		if( _hashMensajesSalida.get( mensaje.timeStamp, null) == null)
			_hashMensajesSalida.put( mensaje.timeStamp, mensaje);
	}

	public boolean estaEnviandoMensaje( MensajeChatEnvioModel mensaje)
	{
		// True between setMensajeEnviando and setMensajeEnviado for a message with this timeStamp.
		return (_hashMensajesSalida.get( mensaje.timeStamp, null) != null);
	}

	public void setHayNuevosMensajes()
	{
		_hayNuevosMensajes = true;
	}

	public boolean hayMensajesSinDescargar()
	{
		return _hayNuevosMensajes;
	}

	public void sincronizarAsync()
	{
		class Task implements Runnable
		{
			@Override
			public void run()
			{
				sincronizar();
			}
		}
		Runnable task = new Task();
		// Runs the full parameterless sync on a new thread; its result is discarded.
		new Thread(task).start();
	}

	public boolean chatActivo()
	{
		return ApplicationService.chatActivo();
	}

	/**
	 * Acceso sincronizado
	 */
	public synchronized void NotificarNuevoMensaje( MensajeChatModel mensajeNuevo)
	{
		if( _listaRecibidos == null)
			_listaRecibidos = new ArrayList<>();

		// Duplicates are detected by idMensaje. A repeated message is not stored twice, but it
		// still triggers delivery of whatever is pending.
		for(MensajeChatModel msg: _listaRecibidos)
		{
			if( msg.idMensaje ==	mensajeNuevo.idMensaje)
			{
				// Mensaje ya almacenado, solo se notifica lo pendiente
				NotificarRecibidos();
				return;
			}
		}

		_listaRecibidos.add(mensajeNuevo);
		NotificarRecibidos();
	}

	private void NotificarRecibidos()
	{
		// Se recorre una copia, la lista puede cambiar al notificar
		if( _delegadoNotificarNuevoMensaje != null)
		{
			// Iterates over a snapshot because the delegate may call back into
			// NotificarNuevoMensaje on the same thread, which synchronized allows, and add to the
			// live list.
			Iterator<MensajeChatModel> itAux = new ArrayList<>( _listaRecibidos).iterator();
			ArrayList<MensajeChatModel> reentrantesAretirar = new ArrayList<>();
			while( itAux.hasNext())
			{
				MensajeChatModel mensaje = itAux.next();
				reentrantesAretirar.add( mensaje);
				_delegadoNotificarNuevoMensaje.Do( mensaje);
			}
			// Removes only the entries just delivered; any message added during delivery stays for
			// the next round.
			itAux = reentrantesAretirar.iterator();
			while( itAux.hasNext())
				_listaRecibidos.remove( itAux.next());
		}
	}

	public void setDelegadoNuevoMensaje( IAction<MensajeChatModel> delegado)
	{
		_delegadoNotificarNuevoMensaje = delegado;
		// Setting a delegate delivers the backlog at once; setting null lets later messages build
		// up again.
		if( delegado != null && _listaRecibidos != null)
			NotificarRecibidos(); // Entrega los mensajes almacenados
	}

	public void notificarEscribiendo( int idContacto)
	{
		if( _delegadoEscribiendo != null)
			_delegadoEscribiendo.Do( idContacto);
	}

	public void enviarEscribiendoAsync( ConversacionModel conversacion)
	{
		// Typing notices are sent only for one-to-one contact conversations; group conversations
		// return without a request.
		if( conversacion.tipoInterlocutor != ContactosService.CONTACTO)
			return;
		WebServiceServices.Web().enviarEscribiendoAsync( conversacion.idInterlocutor);
	}

	public void setDelegadoEscribiendo( IAction<Integer> delegado)
	{
		_delegadoEscribiendo = delegado;
	}

	public IAction<MensajeChatModel> getDelegadoNuevoMensaje() {
		return _delegadoNotificarNuevoMensaje;
	}

	public void enviarRespuesta(ChatMensajeModel mensajeOriginal, String texto, IAction<Boolean> delegado)
	{
		WebServiceServices.Web().enviarRespuestaAsync( mensajeOriginal, texto, delegado);
	}

	public void actualizarTipoAdjunto( int idMensaje, int nuevoTipo) {
		LocalStorageServices.chat().actualizarTipoAdjunto(idMensaje, nuevoTipo);
	}

	/**
	 * Edita texto de mensaje ya enviado
	 */
	public void editaTextoMensaje(int idMensaje, String nuevoTexto) {
		LocalStorageServices.chat().editaTextoMensaje(idMensaje,  nuevoTexto);
	}

	public void NotificarCambioMensajesSinLeer()
	{
		if( _delegadoCambioMensajesSinLeer != null)
			_delegadoCambioMensajesSinLeer.Do(LocalStorageServices.chat().mensajesSinLeer());
	}

	public void setDelegadoCambioMensajesSinLeer( IAction<Integer> delegado)
	{
		_delegadoCambioMensajesSinLeer = delegado;
		// A new delegate is sent the current unread count straight away.
		NotificarCambioMensajesSinLeer();
	}

	public void MarcarMensajeLeido( final int idMensaje)
	{
		Runnable tarea = new Runnable() {
			@Override
			public void run() {

				LocalStorageServices.chat().marcarMensajeLeido(idMensaje);
				// Runs after the read mark, so the count it reports already reflects this message.
				NotificarCambioMensajesSinLeer();
			}
		};
		(new Thread(tarea)).start();
	}

	public void MarcarMensajeEntregado (final int idMensaje) {
		Runnable tarea = new Runnable() {
			@Override
			public void run() {
				LocalStorageServices.DatabaseService().marcarMensajeEntregado(idMensaje);
				// The database is updated before listeners are told, so they read the delivered
				// state.
				MensajeChatEnvioModel.notificarEntregado( idMensaje);
			}
		};
		(new Thread(tarea)).start();
	}

	/**
	 * Avisa al servidor de la recepcion y deja marcado el mensaje como entregado
	 */
	public void MarcarMensajeRecibidoAsync( final MensajeChatModel mensaje) {

		// Outgoing messages and messages already delivered need no receipt, so no thread is
		// started for them.
		if( mensaje instanceof MensajeChatEnvioModel || mensaje.entregado)
			return;

		Runnable tarea = new Runnable() {
			@Override
			public void run() {
				try {
					WebServiceServices.Web().marcarMensajeRecibido(mensaje);
					// The message is marked locally only after the server call succeeds. Any
					// exception is dropped and leaves the message unmarked, so a later call tries
					// again.
					LocalStorageServices.DatabaseService().marcarMensajeEntregado(mensaje.idMensaje);
				}
				catch (Exception exc) {}
			}
		};
		(new Thread(tarea)).start();
	}
}

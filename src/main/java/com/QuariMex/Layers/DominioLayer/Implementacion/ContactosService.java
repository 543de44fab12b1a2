/*
 * Implements the contact and group operations by combining phone contact discovery, web service
 * requests and local contact storage. Deletions and photo assignment change local storage first
 * and then send the server request. Group updates and muting send the request first and save the
 * server's answer locally only in the success callback, before passing it on to the caller.
 * Downloads by id are blocking calls that are either made directly or wrapped in an AsyncTask that
 * reports true or false.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.IContactosService;
import com.QuariMex.Layers.DominioLayer.Exception.ConexionRequeridaException;
import com.QuariMex.Layers.DominioLayer.Exception.NuevoContactoSinDatosException;
import com.QuariMex.Layers.DominioLayer.Exception.NumeroTelefonoIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoQueryModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;
import java.util.Date;

public class ContactosService implements IContactosService {
	/**
	 * Interlocutor type codes: 0 is a direct contact, and 1 and 2 are group kinds. Other code
	 * compares against CONTACTO to tell contacts from groups.
	 */
	public static final int CONTACTO = 0,
							GRUPOS_TIPO_DIFUSION = 1,
							GRUPOS_TIPO_CONVERSACION = 2;
	/**
	 * Silence codes passed unchanged to silenciarGrupo.
	 */
	public final static int GRUPOS_SILENCIAR_NO = 0,
							GRUPOS_SILENCIAR_1_HORA = 1,
							GRUPOS_SILENCIAR_8_HORAS = 2,
							GRUPOS_SILENCIAR_INDEFINIDO = 3;

	// interfaces publicas
	public void descubrirContactos(IAction<ContactoModel> delegado)
	{
		PhoneServices.contactos().descubrirContactosAsync(delegado);
	}

	/**
	 * Solicita al servidor la inclusion de un contacto por numero, nick o mail.
	 */
	public ContactoModel agregarContacto(ContactoQueryModel contacto) throws Exception
	{
		return WebServiceServices.Web().agregarContacto(contacto);
	}

	public void eliminarContacto(int idContacto, int idTipo)
	{
		// The contact is removed locally before and regardless of the outcome of the asynchronous
		// server request.
		LocalStorageServices.contactos().eliminarContacto(idContacto, idTipo);
		WebServiceServices.Web().eliminarContactoAsync(idContacto, idTipo);
	}

	public void bloquearContacto(int idContacto, boolean bloquear, IAction<Boolean> delegado) throws ConexionRequeridaException {

		// Fails at once when offline instead of queueing the request.
		if( ApplicationService.isOffline())
			throw new ConexionRequeridaException();

		WebServiceServices.Web().bloquearContacto( idContacto, bloquear, delegado);
	}

	public ArrayList<ContactoModel> getContactos() {
		return LocalStorageServices.contactos().getContactos();
	}

	public ContactoModel nuevoContacto(String nombre, String telefono, String email) throws Exception, NumeroTelefonoIncorrectoException, RegistroMailIncorrectoException, RegistroNickIncorrectoException
	{
		// All three fields empty throws NuevoContactoSinDatosException; only non-empty fields are
		// validated, so a name alone is sent with no checks. Null arguments throw
		// NullPointerException here.
		if( nombre.equals("") && telefono.equals("") && email.equals(""))
			throw new NuevoContactoSinDatosException();

		if( !telefono.equals(""))
			Services.registroValidation().validaTelefono(telefono);

		if( !email.equals(""))
			Services.registroValidation().validaDireccionMailRegistro(email);

		ContactoQueryModel contacto = new ContactoQueryModel();
		contacto.userName = nombre;
		contacto.telefono = telefono;
		contacto.mail = email;

		// Uses the same server request as agregarContacto, built from the validated fields.
		return WebServiceServices.Web().agregarContacto(contacto);
	}

	public void guardarContacto( ContactoModel contacto) {
		LocalStorageServices.contactos().guardarContacto( contacto);
	}

	public void sincronizarContactos(final IAction<ContactoModel> delegado)
	{
		// sincroniza el perfil y despues los contactos
		WebServiceServices.Web().sincronizarPerfilAsync( new IAction<PerfilModel>() {
			@Override
			public void Do( PerfilModel perfil)
			{
				// Contact sync starts only from inside the profile callback, so it always follows
				// a completed profile sync and never starts if that callback is not called.
				WebServiceServices.Web().sincronizarContactosAsync(delegado);
			}
		});
	}

	/**
	 * Descarga los contactos del servidor y los guarda en local
	 *
	 * @param idContactos
	 * 		ArrayList<Integer>
	 */
	public void getContactosServidor(ArrayList<Integer> idContactos)
	{
		// Nada que enviar
		if( idContactos.size() == 0)
			return;

		// Blocking web call, so it must not run on the main thread; getContactosServidorAsync
		// wraps it in a background task.
		ArrayList<ContactoModel> contactos = WebServiceServices.Web().getContactos( idContactos);
		LocalStorageServices.contactos().guardarContactos(contactos);
	}

	public void getGruposServidor(ArrayList<Integer> idGrupos)
	{
		// Nada que enviar
		if( idGrupos.size() == 0)
			return;

		ArrayList<ContactoModel> grupos = WebServiceServices.Web().getGrupos( idGrupos);
		// Groups are stored through the same guardarContactos call as contacts.
		LocalStorageServices.contactos().guardarContactos( grupos);
	}

	public void marcarUltimoMensajeYaLeidoAsync(ConversacionModel conversacion) {
		LocalStorageServices.contactos().marcarUltimoMensajeYaLeidoAsync(conversacion);
	}

	public ContactoModel getContacto(int idContacto) {
		return LocalStorageServices.contactos().getContacto(idContacto);
	}

	public void guardarEdicionContacto(ContactoModel contacto) {
		LocalStorageServices.contactos().guardarEdicionContacto(contacto);
	}

	public ArrayList<ContactoModel> getContactosPorUltimoMensaje() {
		return LocalStorageServices.contactos().getContactosPorUltimoMensaje();
	}

	public void setHashContactosNULL() {
		LocalStorageServices.contactos().setHashContactosNULL();
	}

	public ArrayList<ContactoModel> getContactosAlfabeticamente(boolean orden) {
		return LocalStorageServices.contactos().getContactosAlfabeticamente(orden);
	}

	public ArrayList<ContactoModel> getContactosEmpresa() {
		return LocalStorageServices.contactos().getContactosEmpresa();
	}

	public void getGruposContactoAsync(int idContacto, final IAction<ArrayList<GrupoMultidifusionModel>> delegado)
	{
		WebServiceServices.Web().getGruposContactoAsync( idContacto, delegado);
	}

	public void guardarSuscripciones(ArrayList<String> idGruposSuscribir, ArrayList<String> idGruposDesuscribir, IAction<Boolean> delegado)
	{
		WebServiceServices.Web().guardarSuscripciones(idGruposSuscribir, idGruposDesuscribir, delegado);
	}

	public void actualizarGrupoAsync(ContactoModel grupoModificado, final IActionEx<ContactoModel> delegado)
	{
		WebServiceServices.Web().actualizarGrupoAsync(grupoModificado, new IActionEx<ContactoModel>() {
			@Override
			public void Do(ContactoModel grupoModificado)
			{
				// The server's version of the group is saved before the caller is told; on error
				// nothing is stored locally and the exception goes to the delegate. A null
				// delegate is allowed on both paths.
				LocalStorageServices.contactos().guardarContacto(grupoModificado);
				if (delegado != null)
					delegado.Do(grupoModificado);
			}
			@Override
			public void Error(Exception e)
			{
				if (delegado != null)
					delegado.Error(e);
			}
		});
	}

	public void abandonarGrupoAsync(int idContacto, int tipoContactoAintentarSalir, IAction<Boolean> delegado)
	{
		// The group is removed locally before the server is asked to let the user leave.
		LocalStorageServices.contactos().eliminarContacto( idContacto, tipoContactoAintentarSalir);
		WebServiceServices.Web().abandonarGrupoAsync( idContacto, delegado);
	}

	public ContactoModel getGrupo( int idGrupo) {
		return LocalStorageServices.contactos().getGrupo( idGrupo);
	}

	public void silenciarGrupoAsync( final int idGrupoSilenciar,
									 int tipoSilencio,
									 final  IActionEx<Date> delegado)
	{
		WebServiceServices.Web().silenciarGrupo(idGrupoSilenciar, tipoSilencio, new IActionEx<Date>() {
			@Override
			public void Do(Date fechaSilencio)
			{
				// Stores the end date of the silence returned by the server, which
				// getSilencioGrupoHasta later reads.
				LocalStorageServices.contactos().silenciarGrupo(idGrupoSilenciar, fechaSilencio);
				if (delegado != null)
					delegado.Do(fechaSilencio);
			}
			@Override
			public void Error(Exception e)
			{
				if (delegado != null)
					delegado.Error(e);
			}
		});
	}

	public Date getSilencioGrupoHasta(int idGrupoSilenciado) {
		return LocalStorageServices.contactos().getSilencioGrupoHasta( idGrupoSilenciado);
	}

	public void asignarFotoAsync(int idModelo, String rutaLocal, IAction<Boolean> delegado)
	{
		// The local photo is assigned before the upload starts, so it shows even if the upload
		// fails.
		LocalStorageServices.contactos().asignarFoto(idModelo, rutaLocal);
		WebServiceServices.Web().asignarFotoAsync(idModelo, rutaLocal, delegado);
	}

	public void getContactosServidorAsync( final ArrayList<Integer> nuevosContactos,
										   final IAction<Boolean> delegado)
	{
		// doInBackground runs on a pool thread, logs any exception and returns false;
		// onPostExecute then passes the result to the delegate on the main thread.
		class Task extends AsyncTask<Void,Void,Boolean> {
			@SuppressWarnings("ResourceType")
			@Override
			protected Boolean doInBackground( Void... arg0)
			{
				try
				{
					getContactosServidor(nuevosContactos);
				}
				catch (Exception e)
				{
					Services.logger().registrarExcepcion(e);
					return false;
				}

				return true;
			}
			@Override
			protected void onPostExecute(Boolean resultado)
			{
				if( delegado != null)
					delegado.Do(resultado);
			}
		}
		Task task = new Task();
		// Runs on the shared thread pool instead of the default serial executor, so it does not
		// wait behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setDelegadoCambiosEnContactos(IAction<Void> delegado)
	{
		LocalStorageServices.contactos().setDelegadoCambiosEnContactos( delegado);
	}

    public String RutaFotoProcesada(String path)
    {
		// Appends a fixed suffix: "/fotos/a.jpg" becomes "/fotos/a.jpg.procesada.png".
		return path + ".procesada.png";
	}

	public void getMensajesSinLeer( final ContactoModel contacto, final IAction<Integer> delegado)
	{
		// Without a delegate the count could not be reported, so the database is not queried.
		if( delegado == null)
			return;

		Runnable runnable = () ->
		{
			// The first argument is true for any group type: tipoGrupo 2 gives true, and tipoGrupo
			// 0 gives false.
			Integer mensajesSinLeer = LocalStorageServices.DatabaseService().getMensajesSinLeer( contacto.tipoGrupo != CONTACTO, contacto.id);
			delegado.Do( mensajesSinLeer);
		};

		// The delegate is called on this new thread, not on the caller's thread.
		new Thread( runnable).start();
	}
}

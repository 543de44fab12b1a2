/*
 * Runs a repeating chat sync loop for one conversation, with intervals and callbacks supplied by
 * subclasses. iniciar stops any earlier loop; on a first start with a delegate, it loads stored
 * messages and hands them over before the first Task. Each Task's onPostExecute starts a thread
 * that sends pending messages, checks undelivered ones and at times runs a full sync. It then
 * reports typing, calls onFinSincronizacion and schedules the next Task on _worker after
 * getIntervalo ms. parar ends the loop.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Implementacion;

import android.content.Context;
import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IChatSincronizador;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ChatSincronizador implements IChatSincronizador {

	private Context _contexto;
	protected ConversacionModel _conversacion;

	private IAction<ListaMensajesModel> _delegadoCargaInicial;

	private ScheduledExecutorService _worker = null;

	private Task _task;

	/**
	 * Time in ms of the last full sync; starting at 0 makes the first check pass whenever the
	 * interval is positive.
	 */
	private long _ultimoGetMensajes = 0;

	/**
	 * Id of the last stored message; once nonzero, later iniciar calls skip the local load.
	 */
	private int _ultimoId = 0;

	public ChatSincronizador(Context contexto, ConversacionModel conversacion,
			IAction<ListaMensajesModel> delegadoCargaInicial) {
		_contexto = contexto;
		_conversacion = conversacion;
		this._delegadoCargaInicial = delegadoCargaInicial;
	}

	@Override
	public void iniciar() {
		parar();

		_worker = Executors.newSingleThreadScheduledExecutor();

		// The Task starts only inside the load callback, so the delegate gets stored messages
		// before the first sync cycle; an empty list keeps _ultimoId at 0, and a later start loads
		// again.
		if (_delegadoCargaInicial != null && _ultimoId == 0) {
			LocalStorageServices.chat().cargarMensajesAsync(_contexto,
					_conversacion, 0, new IAction<ListaMensajesModel>() {
						@Override
						public void Do(ListaMensajesModel mensajes) {
							if (mensajes.mensajes.size() != 0) {
								_ultimoId = mensajes.mensajes.get(mensajes.mensajes.size() - 1).idMensaje;
							}

							_delegadoCargaInicial.Do(mensajes);

							// Iniciar la tarea.
							_task = new Task();
							_task.execute();
						}
					});
		} else {
			// Iniciar la tarea.
			_task = new Task();
			_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void parar() {
		// shutdownNow also drops the next Task already scheduled, which shutdown would still run.
		if (_worker != null) {
			_worker.shutdownNow();
		}

		// Clearing _worker is what stops the loop, since onPostExecute reschedules only while it
		// is set.
		_worker = null;

		if (_task != null) {
			_task.cancel(true);
			_task = null;
		}
	}

	protected abstract int getIntervalo();

	/**
	 * Minimum ms between full syncs; zero or less turns them off.
	 */
	protected abstract int getIntervaloGetMensajes();

	protected abstract void onRecibido(MensajeChatModel resultado);

	protected abstract void onEscribiendoChanged(boolean escribiendo);

	protected abstract boolean getEscribiendo();

	protected void onFinSincronizacion() {

	}

	protected void onMensajeEntregado(MensajeChatEnvioModel mensaje) {
		
	}

	/**
	 * An AsyncTask runs only once, so every cycle builds a new Task.
	 */
	private class Task extends AsyncTask<Void, MensajeChatModel, Void> {
		private boolean _escribiendo = false;

		private void enviarMensajesAsync() {
			class Tarea implements Runnable {
				@Override
				public void run() {					
					WebServiceServices.WebEnvio().enviarMensajes(
							_conversacion);
					
					// Comprueba que todos los mensajes enviados han sido recibidos.
					if(_conversacion != null && _conversacion.tipoInterlocutor == 0){
						ArrayList<Integer> ids = LocalStorageServices.chat().getSinEntregar();
						if(ids.size() > 0){
							WebServiceServices.Web().comprobarSinEntregar(ids);
						}
					}

					long ahora = new Date().getTime();

					// With an interval of 30000, a last sync at 1000000 and now 1020000, the gap
					// of 20000 is too small and no sync runs.
					if (getIntervaloGetMensajes() > 0
							&& ahora - _ultimoGetMensajes > getIntervaloGetMensajes()) {

						Services.chat().sincronizar();
						_ultimoGetMensajes = new Date().getTime();
					}
				}
			}

			// The next cycle is scheduled without waiting for this thread to end.
			Thread t = new Thread(new Tarea());
			t.start();
		}

		@Override
		protected void onProgressUpdate(MensajeChatModel... values) {
			onRecibido(values[0]);
		}

		@Override
		protected Void doInBackground(Void... datos) {
			return null;
		}

		@Override
		protected void onPostExecute(Void resultado) {
			// Comprobar si hay mensajes pendientes de envio.
			enviarMensajesAsync();

			// Cambiar estado escribiendo.
			onEscribiendoChanged(_escribiendo);

			onFinSincronizacion();

			if (_worker != null) {
				_worker.schedule(new Runnable() {
					@Override
					public void run() {
						// Iniciar la tarea.
						_task = new Task();
						_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, getIntervalo(), TimeUnit.MILLISECONDS);
			}
		}
	}
}

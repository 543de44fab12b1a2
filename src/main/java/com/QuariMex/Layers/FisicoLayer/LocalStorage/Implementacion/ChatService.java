/*
 * Stores chat messages through the shared database object, runs slow work on background threads
 * and hands results back through IAction delegates. Saving messages also fetches unknown contacts
 * and groups from the server and refreshes each conversation's last message. Sending queues the
 * message in the outbox, updates the conversation, and asks the web layer to send.
 * cargarMensajesAsync posts its callback to the UI thread, so the Context it receives must be an
 * Activity.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IChatService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatService implements IChatService {
    /**
     * This public overload always saves without replacing messages that are already stored.
     */
    public void guardarMensajes(ArrayList<MensajeChatModel> mensajes) {
        guardarMensajes(mensajes, false);
    }

    /**
     * Works in four steps on the caller's thread: store the batch, ask the server for the contacts
     * the database reports as new, do the same for groups, then set each conversation's last
     * message from this batch.
     */
    private void guardarMensajes(ArrayList<MensajeChatModel> mensajes, boolean reemplazarExistentes) {
        LocalStorageServices.DatabaseService().guardarMensajes(mensajes, reemplazarExistentes);

        // Comprobamos los nuevos contactos.
        ArrayList<Integer> nuevosContactos = LocalStorageServices.DatabaseService().detectarNuevosContactos(mensajes);
        Services.contactos().getContactosServidor(nuevosContactos);

        // Detectamos y recuperamos los nuevos grupos.
        ArrayList<Integer> nuevosGrupos = LocalStorageServices.DatabaseService().detectarNuevosGrupos(mensajes);
        Services.contactos().getGruposServidor(nuevosGrupos);

        // Asignamos lo que sera el último mensaje ahora en las conversaciones.
        LocalStorageServices.DatabaseService().asignarUltimosMensajes(mensajes);
    }

    // Envia un mensaje de forma asíncrona.
    public void enviarAsync(final MensajeChatEnvioModel envio, final ConversacionModel conversacion) {
        // Añadimos el mensaje a la bandeja de salida.
        final class Task implements Runnable {
            private MensajeChatEnvioModel _envio;
            public Task(MensajeChatEnvioModel envio) {
                _envio = envio;
            }
            @Override
            public void run() {
                // The message is queued first, so the send call below finds it among the pending
                // messages.
                LocalStorageServices.DatabaseService().mensajeABandejaSalida(_envio);

                // Asignamos el último mensaje a esta conversación.
                LocalStorageServices.DatabaseService().asignarUltimosMensaje(_envio);

                // Hacemos que se envie toda la bandeja de salida.
                WebServiceServices.WebEnvio().enviarMensajes(conversacion);
            }
        }
        Task task = new Task(envio);
        // Each call starts its own thread and returns at once, so this method sets no order
        // between two sends.
        new Thread(task).start();
    }

    public void cargarMensajesAsync(final Context contexto, final ConversacionModel conversacion, final int anterioresA, final IAction<ListaMensajesModel> delegado) {
        final class Task implements Runnable {
            private int _interlocutor;
            private int _tipoGrupo;
            private int _anterioresA;
            private IAction<ListaMensajesModel> _delegado;
            private Context _contexto;

            /**
             * The interlocutor id and type are copied from the conversation when the task is
             * built, on the caller's thread, so later changes to that object do not affect this
             * load.
             */
            public Task(Context contexto, ConversacionModel conversacion, int anterioresA, IAction<ListaMensajesModel> delegado) {
                _interlocutor = conversacion.idInterlocutor;
                _tipoGrupo = conversacion.tipoInterlocutor;
                _anterioresA = anterioresA;
                _delegado = delegado;
                _contexto = contexto;
            }
            @Override
            public void run() {
                final ListaMensajesModel resul = LocalStorageServices.DatabaseService().getMensajes(_interlocutor, _tipoGrupo, _anterioresA);
                // With no delegate the result is read and then dropped. Otherwise the cast needs
                // the context to be an Activity, and the delegate receives the list on the UI
                // thread.
                if(_delegado != null) {
                    ((Activity) _contexto).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _delegado.Do(resul);
                        }
                    });
                }
            }
        }
        Task task = new Task(contexto, conversacion, anterioresA, delegado);
        Thread t = new Thread(task);
        t.start();
    }

    // Nos permite saber cuando un mensaje que he enviado es entregado o leido.
    public void comprobarEstadoMensajeSalidaAsync(final ArrayList<Long> idsMensajes, final IAction<MensajeChatEnvioModel> delegado) {
        // By AsyncTask rules doInBackground runs off the UI thread, while onProgressUpdate and
        // onPostExecute run on the UI thread, so the delegate is always called there.
        class Task extends AsyncTask<Void, MensajeChatEnvioModel, Boolean> {
            private ArrayList<Long> _lista;
            private IAction<MensajeChatEnvioModel> _delegado;

            public Task(ArrayList<Long> idsMensajes, IAction<MensajeChatEnvioModel> delegado) {
                _lista = idsMensajes;
                _delegado = delegado;
            }

            protected Boolean doInBackground(Void... params) {
                // Example: with ids [5, 7, 9] where only 7 is found, there is one progress call
                // with message 7, resp becomes true, and onPostExecute then calls the delegate
                // with null. Ids that are not found are skipped without notice, and an empty list
                // returns false.
                Iterator<Long> iterator = _lista.iterator();
                Boolean resp = false;
                while(iterator.hasNext()) {
                    // Buscamos este mensaje.
                    MensajeChatEnvioModel miMensaje = LocalStorageServices.DatabaseService().getMiMensaje(iterator.next());
                    if(miMensaje != null) {
                        resp = true;
                        // Informamos del estado del mensaje.
                        publishProgress(miMensaje);
                    }
                }
                return resp;
            }

            /**
             * Each publishProgress call passes a single message, so only the first element is
             * read.
             */
            protected void onProgressUpdate(MensajeChatEnvioModel... objetos) {
                if(_delegado != null)
                    _delegado.Do(objetos[0]);
            }

            /**
             * A null argument marks the end. When nothing was found the delegate gets no call at
             * all, not even this one.
             */
            protected void onPostExecute(Boolean resp) {
                // Avisamos del fin de la comprobación si se encontró algún mensaje.
                if(_delegado != null && resp == true)
                    _delegado.Do(null);
            }
        }
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new Task(idsMensajes, delegado).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void borrarHistorialMensajes() {
        LocalStorageServices.DatabaseService().borrarHistorialMensajes();
    }

    public ListaMensajesModel cargarMensajesPosteriores(int interlocutorId, int tipoGrupo, int posterioresA) {
        return LocalStorageServices.DatabaseService().cargarMensajesPosteriores(interlocutorId, tipoGrupo, posterioresA);
    }

    public void borrarMensajeById(int idMensaje, int idContacto, int idGrupo) {
        LocalStorageServices.DatabaseService().borrarMensajeById(idMensaje, idContacto, idGrupo);
    }

    public void borrarHistorialContacto(int interlocutorId, int tipoInterlocutor) {
        LocalStorageServices.DatabaseService().eliminarMensajesContacto(interlocutorId, tipoInterlocutor);
    }

    public ArrayList<Integer> getSinEntregar() {
        return LocalStorageServices.DatabaseService().getMensajesSinEntregar(0);
    }

    public void cargarMensajesSinRecibirAsync()
    {
        class Task implements Runnable {
            public void run() {
                // Recuperamos los mensajes sin recibir y se los pasamos al servicio web.
                ArrayList<Integer> mensajesSinRecibir = LocalStorageServices.DatabaseService().getMensajesSinRecibir();
                // A null result skips the web call, but an empty list is still passed on.
                if(mensajesSinRecibir != null) {
                    WebServiceServices.Web().setMensajesSinRecibir(mensajesSinRecibir);
                }
            }
        }
        Task task = new Task();
        new Thread(task).start();
    }

    public void guardarMensaje(MensajeChatModel mensaje) {
        // A single message takes the same four-step path as a batch, wrapped in a list of one.
        ArrayList<MensajeChatModel> mensajes = new ArrayList<MensajeChatModel>();
        mensajes.add(mensaje);
        guardarMensajes(mensajes, false);
    }

    public void actualizarTipoAdjunto(int idMensajeChat, int nuevoTipoAdjunto)
    {
        LocalStorageServices.DatabaseService().actualizarTipoAdjuntoMensaje(idMensajeChat, nuevoTipoAdjunto);
    }

    public void editaTextoMensaje(int idMensaje, String textoNuevo) {
        LocalStorageServices.DatabaseService().editaTextoMensaje(idMensaje, textoNuevo);
    }

    public int mensajesSinLeer() {
        return LocalStorageServices.DatabaseService().getMensajesSinLeer();
    }

    public void marcarMensajeLeido(int idMensaje) {
        LocalStorageServices.DatabaseService().marcarMensajeComoLeido(idMensaje);
    }
}

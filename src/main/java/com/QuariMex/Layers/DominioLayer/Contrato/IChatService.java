/*
 * Chat contract built around ConversacionModel and the outgoing MensajeChatEnvioModel. Listeners
 * are plain IAction delegates for three event kinds: typing, new message and unread-count change.
 * The Notificar methods cover two of those same kinds. Synchronous and Async variants sit side by
 * side, and the Async ones return nothing. Where they report at all, they report through an
 * IAction argument.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;

import java.util.ArrayList;

public interface IChatService {

    boolean chatActivo();
    boolean chatActivoCon(ContactoModel contacto);

    void notificarEscribiendo(int idContacto);

    void enviarEscribiendoAsync(ConversacionModel conversacion);

    /**
     * The overload with arguments returns the fetched MensajeChatModel list for one conversation,
     * starting after idUltimoMensaje. The no-argument overload has neither a return value nor a
     * callback.
     */
    ArrayList<MensajeChatModel> sincronizar(ConversacionModel conversacion, int idUltimoMensaje, boolean nuevaDireccion);
    void sincronizar();

    void NotificarNuevoMensaje(MensajeChatModel mensaje);
    void NotificarCambioMensajesSinLeer();

    void eliminarHistorialContacto(int idInterlocutor, int tipoInterlocutor);

    void sincronizarAsync();

    /**
     * Only the new-message delegate has a getter here. The typing and unread-count delegates can
     * only be set through this interface.
     */
    IAction<MensajeChatModel> getDelegadoNuevoMensaje();
    void setDelegadoEscribiendo(IAction<Integer> f);
    void setDelegadoNuevoMensaje(IAction<MensajeChatModel> f);
    void setDelegadoCambioMensajesSinLeer(IAction<Integer> f);


    void enviar(MensajeChatEnvioModel msg, ConversacionModel conversacion);

    void actualizarTipoAdjunto(int idMensaje, int tipo);

    /**
     * Outgoing state is kept per MensajeChatEnvioModel, either as an explicit int estado or
     * through the two named setters. estaEnviandoMensaje reads the sending state back.
     */
    void setEstadoMensajeSalida(MensajeChatEnvioModel msg, int estado);
    void setMensajeEnviando(MensajeChatEnvioModel msg);
    void setMensajeEnviado(MensajeChatEnvioModel msg);
    boolean estaEnviandoMensaje(MensajeChatEnvioModel msg);

    /**
     * Replies to a ChatMensajeModel from the physical layer rather than a domain MensajeChatModel,
     * and passes a Boolean outcome to f.
     */
    void enviarRespuesta(ChatMensajeModel msg, String texto, IAction<Boolean> f);
    void MarcarMensajeLeido(int idMensaje);
    void MarcarMensajeEntregado(int idMensaje);

    void MarcarMensajeRecibidoAsync(MensajeChatModel msg);

    /**
     * Takes Long ids, unlike the int message ids used elsewhere in this interface, and passes
     * checked outgoing messages to f as MensajeChatEnvioModel.
     */
    void comprobarEstadoMensajeSalidaAsync(ArrayList<Long> selectedItems, IAction<MensajeChatEnvioModel> f);

    /**
     * Deleting a message takes a contact id and a group id besides the message id.
     */
    void borrarMensajeById(int idMensaje, int idContacto, int idGrupo);

    boolean hayMensajesSinDescargar();
    void setHayNuevosMensajes();

    void borrarHistorialMensajes();

    void editaTextoMensaje(int idMensaje, String texto);
}

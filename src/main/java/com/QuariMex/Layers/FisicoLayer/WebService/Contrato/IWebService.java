/*
 * Declares the main server contract: login and registration, contacts and groups, chat messages,
 * profile, push and SMS line, mail and phone confirmation, subscriptions, card tokens and
 * payments, and a generic post. Many operations come in pairs: a blocking form that declares
 * Exception, and an Async or callback form. Every method that takes an IAction or IActionEx
 * reports through it and declares no checked exception.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Contrato;

import android.content.ContentValues;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoQueryModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EnvioDatosServidorRequestModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EnvioDatosServidorResponseModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OperacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.Pago;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.RecuperarPwdMailModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public interface IWebService {
    ArrayList<PaisModel> getPaises(String idioma);
    ArrayList<ContactoModel> getContactos(ArrayList<Integer> idContactos);
    String getSessionId();
    /**
     * Takes contacts grouped as lists of strings and returns those found registered on the server.
     */
    ArrayList<ContactoModel> getContactosRegistrados(ArrayList<ArrayList<String>> contactosServer) throws Exception;
    ContactoModel agregarContacto(ContactoQueryModel contacto) throws Exception;
    void sincronizarContactosAsync(final IAction<ContactoModel> callback);
    void asignarFotoAsync(final int idContacto, final String nombreFoto, final IAction<Boolean> callback);
    void enviarMensajes(final ConversacionModel conversacion);
    ArrayList<ContactoModel> getGrupos(ArrayList<Integer> idGrupos);
    void actualizaPerfil();
    void actualizaPerfilAsync();
    void actualizarGrupoAsync(final ContactoModel contacto, final IActionEx<ContactoModel> callback);
    /**
     * The callback's value is typed Exception, so an outcome is delivered as the callback argument
     * instead of being thrown.
     */
    void emularEnvioSMSRecuperarPwd(final String telefono, final String newpwd, IAction<Exception> callback);
    RecuperarPwdMailModel enviarMailRecuperarPwd(String eMail) throws Exception;
    void enviarNuevaPwd(String newpwd) throws Exception;
    void enviarNuevaPwdNavarra(String newpwd, String DNI) throws Exception;
    void enviarEscribiendoAsync(int idDestino);
    /**
     * Filters by contact or group id; soloSinLeer limits the result to unread messages.
     */
    ArrayList<MensajeChatModel> getNuevosMensajesChat(int idContacto, int idGrupo, boolean soloSinLeer);
    ContentValues getEmoticonos(String idioma);
    void bloquearContacto(final int idContacto, final boolean bloquear, final IAction<Boolean> callback);
    void marcarMensajeRecibido(MensajeChatModel msg);
    MensajeChatModel getMensajeChatModel(JSONObject mensaje);
    void enviarRespuestaAsync(final ChatMensajeModel respuesta, final String comentario, final IAction<Boolean> callback);
    /**
     * Same name as IGeoWebService.enviarPuntuacionUbicacion, but here the callback takes Integer
     * instead of Boolean.
     */
    void enviarPuntuacionUbicacion(final UbicacionModel centro, final float puntos, final IAction<Integer> callback);
    void actualizarCacheAsync();
    void enviarSugerencia(final String asunto, final String textoSugerencia, final IAction<Boolean> callback);
    /**
     * One login overload has no arguments and the other takes a user and password. Both return a
     * PerfilModel and declare Exception.
     */
    PerfilModel login() throws Exception;
    HashMap<String, String> buscarCentros(String textoBusqueda) throws Exception;
    PerfilModel login(String pUsuario, String pClave) throws Exception;
    /**
     * The message-status calls below all take a list of message ids and return nothing: mark read,
     * mark received, mark not received, and check undelivered.
     */
    void marcarMensajesLeidos(ArrayList<Integer> idsMensajes);
    void abandonarGrupoAsync(final int idGrupo, final IAction<Boolean> callback);
    void eliminarContactoAsync(int idAmigo, int idUsuario);
    void registrarExcepcionAsync(Exception ex);
    /**
     * The callback receives a Date, through IActionEx.
     */
    void silenciarGrupo(final int idGrupo, final int tipoSilencio, final IActionEx<Date> callback);
    void getGruposContactoAsync(final int idContacto, final IAction<ArrayList<GrupoMultidifusionModel>> callback);
    void descargarVideoAdjuntoAsync(final String urlMensajeHistorico, final int idMensaje, final IAction<String> callback);
    /**
     * These loginAsync overloads mirror the two login forms but deliver an Integer instead of a
     * PerfilModel.
     */
    void loginAsync(final String usuario, final String clave, final IActionEx<Integer> callback);
    void loginAsync(final IActionEx<Integer> callback);
    /**
     * Takes a boxed Integer here, while the async form takes a primitive int.
     */
    String getConfirmacionTelefono(Integer idCuentaTwitter) throws Exception;
    void getConfirmacionTelefonoAsync(final int idCuentaTwitter, final IAction<String> callback);
    void marcarMensajesRecibidos(ArrayList<Integer> idsMensajes);
    void descargarImagenAdjuntaAsync(final String urlMensajeHistorico, final int idMensaje, final String idConversacion, final IAction<String> callback);
    void enviarDatosUser(final String nick, final int numero_usuario_sms, final String nombre, final String apellidos, final String correo);
    /**
     * A request/response model form of sending user data; the plain and async variants take
     * individual fields.
     */
    EnvioDatosServidorResponseModel envioDatosUsuario(EnvioDatosServidorRequestModel request) throws Exception;
    void envioDatosUsuarioAsync(final String nick, final String nombre, final String pwdMD5, final IAction<Integer> callback);
    /**
     * nickOcupado and mailOcupado each return a primitive boolean, with an async twin that
     * delivers Boolean.
     */
    boolean nickOcupado(String nick) throws Exception;
    void nickOcupadoAsync(final String nick, final IAction<Boolean> callback);
    boolean mailOcupado(String eMail) throws Exception;
    void mailOcupadoAsync(final String eMail, final IAction<Boolean> callback);
    boolean esEntornoTest();
    String getUrlComprobarDatos() throws Exception;
    String comprobarCredencialesIntranet(PerfilModel pPerfil);
    String obtenerUrlWebCentroIntranet(PerfilModel pPerfil);
    void verificarIntranet(final String usuario, final String clave, final String centro, final IAction<String[]> callback);
    void setMensajesSinRecibir(ArrayList<Integer> idsMensajes);
    void compruebaClaveValidacionAsync(String mail, String claveValidacion, IAction<Boolean> callback);
    void comprobarSinEntregar(ArrayList<Integer> idMensajes);
    /**
     * The callback carries Void, so only the fact that it is called matters.
     */
    void setBadNetworkNotification(final IAction<Void> callback);
    void validarTelefono(String telefono) throws Exception;
    String EnviarMailParaConfirmacion(String eMail) throws Exception;
    void enviarMailParaConfirmacionAsync(final String eMail, final IAction<String> callback);
    void confirmarMail(String clave) throws Exception;
    /**
     * The push and SMS-line calls take a phone number string and all declare Exception.
     */
    int getPushTemporal(String telefono) throws Exception;
    void registrarPush(String telefonoConPrefijo) throws Exception;
    void desregistrarPush(String telefono) throws Exception;
    String getLineaSMS(String telefono) throws Exception;
    /**
     * Turns a card number into a token string and declares no checked exception, unlike most
     * blocking calls here.
     */
    String getCardToken(String numberTarjeta);
    ArrayList<Pago> getPaymentsByUser();
    PerfilModel ObtenerUsuarioPorTelefonoMail(String telefono) throws Exception;
    void borraClaveValidacionMail();
    void eliminarCuentaAsync(String motivoBajaCadena, IActionEx<Void> callback);
    void sincronizarPerfilAsync(final IAction<PerfilModel> callback);
    /**
     * The payment calls name the operation by a comanda string. tokenizedPayment also takes the
     * amount as a string. updateOperation, tokenizedPayment and verificarEstadoPago return plain
     * ints.
     */
    int updateOperation(String mComanda, String mToken);
    OperacionModel getOperation(String idOperacion);
    int tokenizedPayment(String pToken, String pComanda, String pImporte);
    /**
     * Takes two id lists, one for subscriptions with push and one for those without, and reports
     * through a Boolean callback.
     */
    void guardarSuscripciones(ArrayList<String> idsSuscritosConPush, ArrayList<String> idsSuscritosSinPush, IAction<Boolean> callback);
    String GetTelefonoConfirmadoSinUsuario(int idPerfil) throws Exception;
    /**
     * Returns a boxed Boolean, unlike the primitive boolean of nickOcupado and mailOcupado.
     */
    Boolean getFBAccountKitActivado(String idioma, String version) throws Exception;
    int verificarEstadoPago(String pComanda);
    /**
     * Asks the server for the gateway page that pays the operation with a stored card; null on
     * failure.
     */
    String requestPaymentUrl(String pComanda, String pToken, String pSecundario, String pPasarela);
    /**
     * Sends the action "c=X&a=Y" with the values and returns the server's whole reply, error
     * code included.
     */
    JSONObject post(String accion, ContentValues valores, String rutaArchivo) throws Exception;
}

/*
 * Client for the app's main HTTP API. Each public call builds form fields with valores. It then
 * goes through peticion, which throws on any non-zero error code, or ejecutarPeticion, which
 * leaves the code to the caller. Both reach ejecutarPost, which adds the static session and the
 * APPNAME header, posts through Client, and reports a session error that triggers one re-login and
 * one retry. Data is read from the response key named after the lower-cased action. The async
 * variants start a new Thread per call and run their callback on that thread, not on the UI
 * thread.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Implementacion;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Exception.LoginUsuarioOPwdNoValidosException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Implementacion.ChatService;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEmpresaOfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEnviarRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoOfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoPagoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoUbicacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoVideoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoQueryModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EnvioDatosServidorRequestModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EnvioDatosServidorResponseModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OperacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.Pago;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.RecuperarPwdMailModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Contrato.IWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Core.Client;
import com.QuariMex.Layers.FisicoLayer.WebService.Exception.WebServiceException;
import com.QuariMex.Layers.FisicoLayer.WebService.Exception.WebServiceSesionInvalidaExeption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.james.mime4j.field.datetime.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente del API web principal. Cada orden es un POST a getServerUrl() + "c=<Controlador>&a=<accion>"
 * con los parámetros como formulario; la respuesta es {"error":0,"msg":...,"<accion en minúsculas>":datos}.
 * La sesión es estática, de modo que Web() y WebEnvio() la comparten.
 */
public class WebService implements IWebService {

	/**
	 * Códigos de error de la respuesta. 6, 8 y 10 son los que RegistroService.envioDatosUsuarioException
	 * traduce a excepciones de registro.
	 */
	public static final int ERROR_OK = 0;
	/**
	 * ERROR_GENERAL is also the default that compruebaClaveValidacionAsync and envioDatosUsuario
	 * use when "error" is missing, so there a response without a code counts as a failure.
	 * comprobarError defaults to ERROR_OK instead.
	 */
	public static final int ERROR_GENERAL = 1;
	/**
	 * Session error. ejecutarPost clears _sesion on it and throws, so ejecutarPeticion logs in
	 * again.
	 */
	public static final int ERROR_SESION = 2;
	/**
	 * Only loginConHash checks for this code, turning it into LoginUsuarioOPwdNoValidosException.
	 */
	public static final int ERROR_CREDENCIALES = 3;
	/**
	 * "Not found". ObtenerUsuarioPorTelefonoMail turns it into null, and enviarMailRecuperarPwd
	 * into RegistroMailIncorrectoException.
	 */
	public static final int ERROR_NO_ENCONTRADO = 4;
	public static final int ERROR_CLAVE = 7;

	/**
	 * Each command is {controller, action}. accion turns it into the query and clave into the
	 * response key. For example, {"Usuarios", "login"} posts to "c=Usuarios&a=login" and reads the
	 * data under "login".
	 */
	private static final String[] _CMD_LOGIN = { "Usuarios", "login" };
	private static final String[] _CMD_SINCRONIZAR_PERFIL = { "Usuarios", "sincronizarPerfil" };
	private static final String[] _CMD_ACTUALIZA_PERFIL = { "Usuarios", "actualizaPerfil" };
	private static final String[] _CMD_NICK_OCUPADO = { "Usuarios", "nickOcupado" };
	private static final String[] _CMD_MAIL_OCUPADO = { "Usuarios", "mailOcupado" };
	private static final String[] _CMD_MAIL_CONFIRMACION = { "Usuarios", "enviarMailParaConfirmacion" };
	private static final String[] _CMD_COMPRUEBA_CLAVE = { "Usuarios", "compruebaClaveValidacion" };
	private static final String[] _CMD_BORRA_CLAVE = { "Usuarios", "borraClaveValidacionMail" };
	private static final String[] _CMD_ENVIO_DATOS = { "Usuarios", "envioDatosUsuario" };
	private static final String[] _CMD_ENVIAR_DATOS_USER = { "Usuarios", "enviarDatosUser" };
	private static final String[] _CMD_ELIMINAR_CUENTA = { "Usuarios", "eliminarCuenta" };
	private static final String[] _CMD_VALIDAR_TELEFONO = { "Usuarios", "validarTelefono" };
	private static final String[] _CMD_CONFIRMAR_MAIL = { "Usuarios", "confirmarMail" };
	private static final String[] _CMD_USUARIO_POR_TELEFONO_MAIL = { "Usuarios", "obtenerUsuarioPorTelefonoMail" };
	private static final String[] _CMD_CONFIRMACION_TELEFONO = { "Usuarios", "getConfirmacionTelefono" };
	private static final String[] _CMD_TELEFONO_CONFIRMADO = { "Usuarios", "getTelefonoConfirmadoSinUsuario" };
	private static final String[] _CMD_PUSH_TEMPORAL = { "Usuarios", "getPushTemporal" };
	private static final String[] _CMD_EMULAR_SMS = { "Usuarios", "emularEnvioSMSRecuperarPwd" };
	private static final String[] _CMD_MAIL_RECUPERAR_PWD = { "Usuarios", "enviarMailRecuperarPwd" };
	private static final String[] _CMD_NUEVA_PWD = { "Usuarios", "enviarNuevaPwd" };
	private static final String[] _CMD_NUEVA_PWD_NAVARRA = { "Usuarios", "enviarNuevaPwdNavarra" };
	private static final String[] _CMD_REGISTRAR_PUSH = { "Usuarios", "registrarPush" };
	private static final String[] _CMD_DESREGISTRAR_PUSH = { "Usuarios", "desregistrarPush" };
	private static final String[] _CMD_LINEA_SMS = { "Usuarios", "getLineaSMS" };
	private static final String[] _CMD_FB_ACCOUNT_KIT = { "Usuarios", "getFBAccountKitActivado" };
	private static final String[] _CMD_GET_CONTACTOS = { "Contactos", "GetContactos" };
	private static final String[] _CMD_BUSCAR_CONTACTO = { "Contactos", "BuscarContacto" };
	private static final String[] _CMD_CONTACTOS_REGISTRADOS = { "Contactos", "getContactosRegistrados" };
	private static final String[] _CMD_SINCRONIZAR_CONTACTOS = { "Contactos", "sincronizarContactos" };
	private static final String[] _CMD_ELIMINAR_CONTACTO = { "Contactos", "eliminarContacto" };
	private static final String[] _CMD_BLOQUEAR_CONTACTO = { "Contactos", "bloquearContacto" };
	private static final String[] _CMD_GET_GRUPOS = { "Grupos", "getGrupos" };
	private static final String[] _CMD_GUARDAR_SUSCRIPCIONES = { "Grupos", "guardarSuscripciones" };
	private static final String[] _CMD_ACTUALIZAR_GRUPO = { "Grupos", "actualizarGrupo" };
	private static final String[] _CMD_ABANDONAR_GRUPO = { "Grupos", "abandonarGrupo" };
	private static final String[] _CMD_SILENCIAR_GRUPO = { "Grupos", "silenciarGrupo" };
	private static final String[] _CMD_GRUPOS_CONTACTO = { "Grupos", "getGruposContacto" };
	private static final String[] _CMD_ASIGNAR_FOTO = { "Grupos", "asignarFoto" };
	private static final String[] _CMD_NUEVOS_MENSAJES = { "Mensajes", "getNuevosMensajesChat" };
	private static final String[] _CMD_ENVIAR_MENSAJE = { "Mensajes", "enviarMensaje" };
	private static final String[] _CMD_ESCRIBIENDO = { "Mensajes", "enviarEscribiendo" };
	private static final String[] _CMD_RESPUESTA = { "Mensajes", "enviarRespuesta" };
	private static final String[] _CMD_MARCAR_RECIBIDOS = { "Mensajes", "marcarMensajesRecibidos" };
	private static final String[] _CMD_MARCAR_LEIDOS = { "Mensajes", "marcarMensajesLeidos" };
	private static final String[] _CMD_SIN_ENTREGAR = { "Mensajes", "comprobarSinEntregar" };
	private static final String[] _CMD_GET_CHANGES = { "Hash", "getChanges" };
	private static final String[] _CMD_LOG = { "Log", "log" };
	private static final String[] _CMD_PAISES = { "Paises", "getPaises" };
	private static final String[] _CMD_EMOTICONOS = { "Emoticonos", "getEmoticonos" };
	private static final String[] _CMD_SUGERENCIA = { "Sugerencias", "enviarSugerencia" };
	private static final String[] _CMD_PUNTUACION = { "Ubicaciones", "enviarPuntuacionUbicacion" };
	private static final String[] _CMD_BUSCAR_CENTROS = { "Intranet", "buscarCentros" };
	private static final String[] _CMD_VERIFICAR_INTRANET = { "Intranet", "verificarIntranet" };
	private static final String[] _CMD_CREDENCIALES_INTRANET = { "Intranet", "comprobarCredencialesIntranet" };
	private static final String[] _CMD_URL_CENTRO = { "Intranet", "obtenerUrlWebCentroIntranet" };
	private static final String[] _CMD_URL_COMPROBAR_DATOS = { "Intranet", "getUrlComprobarDatos" };
	private static final String[] _CMD_CARD_TOKEN = { "Payments", "getCardToken" };
	private static final String[] _CMD_PAGOS_USUARIO = { "Payments", "getPaymentsByUser" };
	private static final String[] _CMD_TOKENIZED_PAYMENT = { "Payments", "tokenizedPayment" };
	private static final String[] _CMD_UPDATE_OPERATION = { "Payments", "updateOperation" };
	private static final String[] _CMD_GET_OPERATION = { "Payments", "getOperation" };
	private static final String[] _CMD_ESTADO_PAGO = { "Payments", "verificarEstadoPago" };
	private static final String[] _CMD_URL_PAGO = { "Payments", "requestPaymentUrl" };

	/**
	 * Estado compartido por todas las instancias (Web() y WebEnvio()).
	 */
	private static String _sesion = null;
	/**
	 * Called with null on every IOException while sending. Only one callback is held, and a new
	 * one set through setBadNetworkNotification replaces it.
	 */
	private static IAction<Void> _avisoRedDefectuosa = null;
	/**
	 * Static, so every instance sending the outbox takes the same lock.
	 */
	private static final Object _bloqueoEnvio = new Object();

	// ----------------------------------------------------------------------------------------
	// Transporte
	// ----------------------------------------------------------------------------------------

	private static String accion(String[] comando) {
		// Example: {"Mensajes", "enviarMensaje"} gives "c=Mensajes&a=enviarMensaje". A null
		// element is written as the text "null".
		return "c=" + comando[0] + "&a=" + comando[1];
	}

	/**
	 * Envía la orden y devuelve la respuesta entera. Una sesión caducada se renueva una vez con
	 * las credenciales del perfil y la orden se repite.
	 */
	private JSONObject ejecutarPeticion(String[] comando, ContentValues parametros, String rutaArchivo) throws Exception {
		// At most one re-login per call. The first session error leads to login() and a second
		// post. A second session error becomes a WebServiceException.
		try {
			return ejecutarPost(comando, parametros, rutaArchivo);
		} catch (WebServiceSesionInvalidaExeption e) {
			// Uses the stored profile's nick or phone and its password hash. If login fails, for
			// example with no stored hash, that exception leaves this method and the command is
			// not retried.
			login();
			try {
				return ejecutarPost(comando, parametros, rutaArchivo);
			} catch (WebServiceSesionInvalidaExeption e2) {
				throw new WebServiceException("Sesión no válida en " + accion(comando));
			}
		}
	}

	private JSONObject ejecutarPost(String[] comando, ContentValues parametros, String rutaArchivo) throws Exception {
		String accion = accion(comando);
		// The offline check comes first, so no request is built, and the bad-network callback is
		// not called.
		if (ApplicationService.isOffline())
			throw new WebServiceException("No hay acceso a la red: " + accion);

		HashMap<String, String> params = new HashMap<String, String>();
		if (parametros != null) {
			for (Map.Entry<String, Object> param : parametros.valueSet()) {
				// Null values are sent as empty strings, and other values as their toString. For
				// example, Integer 5 is sent as "5".
				params.put(param.getKey(), param.getValue() == null ? "" : param.getValue().toString());
			}
		}
		// The session goes in after the caller's fields, so it overwrites any caller field named
		// "sesion".
		if (_sesion != null)
			params.put("sesion", _sesion);

		HashMap<String, String> cabeceras = new HashMap<String, String>();
		// "School" or "TokApp", depending on which build is running.
		cabeceras.put("APPNAME", ApplicationService.School() ? "School" : "TokApp");

		Services.logger().debug("WebService", "Petición lanzada a: " + accion);
		// With no fields at all, null is passed instead of an empty map. When rutaArchivo is not
		// null, the file goes to Client under the form field "uploadedfile".
		Client c = new Client(ApplicationService.getServerUrl() + accion, params.isEmpty() ? null : params, cabeceras, rutaArchivo, "uploadedfile");
		try {
			c.Enviar();
		} catch (IOException e) {
			// The network callback runs before the exception is thrown, on the same thread as the
			// request.
			if (_avisoRedDefectuosa != null)
				_avisoRedDefectuosa.Do(null);
			throw new WebServiceException("IOException ejecutando petición " + accion + ": " + e.getMessage());
		}
		c.Dispose();

		// Any response that Client did not parse as JSON is rejected here, before its data is
		// read.
		if (c.TipoRespuesta != Client.TiposRespuesta.JSon)
			throw new WebServiceException("Respuesta inválida del servidor en " + accion);

		JSONObject respuesta = (JSONObject) c.DatosRespuesta;
		// Only the session code is handled at this level. Every other code is returned for the
		// caller to check. Clearing _sesion makes the re-login post without a stale session.
		if (respuesta.optInt("error", ERROR_OK) == ERROR_SESION) {
			_sesion = null;
			throw new WebServiceSesionInvalidaExeption();
		}
		return respuesta;
	}

	/**
	 * Igual que ejecutarPeticion, pero un error distinto de 0 lanza WebServiceException con la
	 * acción en el mensaje.
	 */
	private JSONObject peticion(String[] comando, ContentValues parametros, String rutaArchivo) throws Exception {
		// Shares the retry of ejecutarPeticion. Error codes are checked only once the final
		// response is in.
		JSONObject respuesta = ejecutarPeticion(comando, parametros, rutaArchivo);
		comprobarError(comando, respuesta);
		return respuesta;
	}

	private static void comprobarError(String[] comando, JSONObject respuesta) throws WebServiceException {
		// A response without "error" counts as success here.
		int error = respuesta.optInt("error", ERROR_OK);
		if (error != ERROR_OK)
			throw new WebServiceException(accion(comando) + " error " + error + ": " + respuesta.optString("msg", ""));
	}

	private static String clave(String[] comando) {
		// Example: "getNuevosMensajesChat" becomes the key "getnuevosmensajeschat".
		return comando[1].toLowerCase();
	}

	private static ContentValues valores(String... pares) {
		ContentValues valores = new ContentValues();
		// Reads key/value pairs. The loop needs i + 1 < length, so an odd trailing key is dropped:
		// valores("a", "1", "b") holds only a=1. A null value is stored and later sent as "".
		for (int i = 0; i + 1 < pares.length; i += 2)
			valores.put(pares[i], pares[i + 1]);
		return valores;
	}

	private static String unir(ArrayList<?> lista) {
		// Joins with commas. For example, [3, 7, 12] gives "3,7,12". A null or empty list gives
		// "", so the server receives an empty field rather than none.
		StringBuilder texto = new StringBuilder();
		if (lista != null) {
			for (Object item : lista) {
				if (texto.length() > 0)
					texto.append(",");
				texto.append(item);
			}
		}
		return texto.toString();
	}

	private static String texto(JSONObject obj, String campo, String porDefecto) {
		// isNull is true for a missing key and for JSON null, so both give the default. optString
		// alone would turn a JSON null into the text "null".
		return obj.isNull(campo) ? porDefecto : obj.optString(campo, porDefecto);
	}

	// ----------------------------------------------------------------------------------------
	// Conversión de respuestas
	// ----------------------------------------------------------------------------------------

	private static void aplicarPerfil(JSONObject obj, PerfilModel perfil) {
		// Merges into the given profile. Each missing or null field keeps its current value, so a
		// partial response updates only what it carries. The password hash and the session are not
		// touched.
		perfil.id = obj.optInt("id", perfil.id);
		perfil.nick = texto(obj, "nick", perfil.nick);
		perfil.nombre = texto(obj, "nombre", perfil.nombre);
		perfil.estado = texto(obj, "estado", perfil.estado);
		perfil.telefono = texto(obj, "telefono", perfil.telefono);
		perfil.mail = texto(obj, "mail", perfil.mail);
		perfil.pais = texto(obj, "pais", perfil.pais);
		perfil.codigoArea = texto(obj, "codigoArea", perfil.codigoArea);
		// The default is the current flag as 1 or 0, so a missing key keeps it. Any value other
		// than 1, for example 2, gives false.
		perfil.idPublico = obj.optInt("idPublico", perfil.idPublico ? 1 : 0) == 1;
		perfil.descubrir = obj.optInt("descubrir", perfil.descubrir ? 1 : 0) == 1;
		perfil.avisosEmailEmpresa = obj.optInt("avisosEmailEmpresa", perfil.avisosEmailEmpresa ? 1 : 0) == 1;
		perfil.avisosEmailPersonal = obj.optInt("avisosEmailPersonal", perfil.avisosEmailPersonal ? 1 : 0) == 1;
		perfil.validado = obj.optInt("validado", perfil.validado);
		perfil.versionMinima = texto(obj, "versionMinima", perfil.versionMinima);
		perfil.versionActual = texto(obj, "versionActual", perfil.versionActual);
		perfil.versionCondiciones = obj.optInt("versionCondiciones", perfil.versionCondiciones);
		perfil.ultimasCondiciones = obj.optInt("ultimasCondiciones", perfil.ultimasCondiciones);
		perfil.condicionesLegales = texto(obj, "condicionesLegales", perfil.condicionesLegales);
		perfil.urlRespuestaBancoOk = texto(obj, "urlRespuestaBancoOk", perfil.urlRespuestaBancoOk);
		perfil.urlRespuestaBancoFallo = texto(obj, "urlRespuestaBancoFallo", perfil.urlRespuestaBancoFallo);
	}

	private static ContactoModel getContactoModel(JSONObject obj) throws Exception {
		ContactoModel contacto = new ContactoModel();
		// The id is required. Without it getInt throws, and getContactosModel then fails the whole
		// list.
		contacto.id = obj.getInt("id");
		contacto.nombre = texto(obj, "nombre", "");
		// tipo 0 is a person contact and any other value is a group. Each kind fills its own set
		// of fields.
		contacto.tipoGrupo = obj.optInt("tipo", 0);
		if (contacto.tipoGrupo != 0) {
			contacto.propietarioGrupo = obj.optInt("propietario", 0) == 1;
			// Members are kept as the JSON text of the array and parsed by the model.
			JSONArray integrantes = obj.optJSONArray("integrantes");
			if (integrantes != null)
				contacto.setIntegrantesFromString(integrantes.toString());
		} else {
			contacto.idTokapp = texto(obj, "nick", null);
			contacto.estado = texto(obj, "estado", null);
			// For person contacts the comment field starts as a copy of the name.
			contacto.comentario = contacto.nombre;
			contacto.telefono = texto(obj, "telefono", null);
			contacto.mail = texto(obj, "mail", null);
			contacto.hash = texto(obj, "hash", null);
			contacto.bloqueado = obj.optInt("bloqueado", 0) == 1;
			contacto.isEmpresa = obj.optInt("empresa", 0) == 1;
			contacto.monologo = obj.optInt("monologo", 0) == 1;
		}
		// La foto llega en Base64 y se guarda como archivo; el modelo guarda la ruta.
		String foto = texto(obj, "foto", "");
		if (!foto.equals("")) {
			// Person photos pass the Base64 text straight to storage. Group photos are decoded to
			// a Bitmap first, and bytes that are not an image give null and no photo. Text that is
			// not valid Base64 makes Base64.decode throw, which fails the contact.
			if (contacto.tipoGrupo == 0) {
				contacto.foto = PhoneServices.ExternalStorage().guardarFotoContacto(contacto.id, foto);
			} else {
				byte[] bytes = Base64.decode(foto, Base64.DEFAULT);
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bmp != null)
					contacto.foto = PhoneServices.ExternalStorage().guardarImagenGrupo(bmp, contacto.id);
			}
		}
		return contacto;
	}

	private static ArrayList<ContactoModel> getContactosModel(JSONArray array) throws Exception {
		ArrayList<ContactoModel> contactos = new ArrayList<ContactoModel>();
		// A null array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++)
			contactos.add(getContactoModel(array.getJSONObject(i)));
		return contactos;
	}

	/**
	 * Construye el adjunto igual que DatabaseService.setAdjunto a partir del tipo y del texto de
	 * ubicación.
	 */
	private static AdjuntoModel getAdjunto(int tipo, String ubicacion, String mensaje) {
		// Empresa and oferta attachments carry a numeric id in ubicacion, so non-numeric text
		// throws NumberFormatException. getMensajeChatModel catches it and drops that message. The
		// three payment types share AdjuntoPagoModel, which keeps tipo to tell them apart. An
		// unknown type gives a null attachment.
		switch (tipo) {
		case MensajeChatModel.TIPO_ADJUNTO_IMAGEN:
			return new AdjuntoImagenModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_UBICACION:
			return new AdjuntoUbicacionModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_VIDEO:
			return new AdjuntoVideoModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_EMPRESA:
			return new AdjuntoEmpresaModel(Integer.parseInt(ubicacion), mensaje);
		case MensajeChatModel.TIPO_ADJUNTO_OFERTA:
			return new AdjuntoOfertaModel(Integer.parseInt(ubicacion), mensaje);
		case MensajeChatModel.TIPO_ADJUNTO_SOLICITA_RESPUESTA:
			return new AdjuntoRespuestaModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_IMAGEN_SOLICITA_RESPUESTA:
			return new AdjuntoImagenRespuestaModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_ENVIAR_RESPUESTA:
			return new AdjuntoEnviarRespuestaModel(ubicacion);
		case MensajeChatModel.TIPO_ADJUNTO_PAGO:
		case MensajeChatModel.TIPO_ADJUNTO_PAGO_FINALIZADO:
		case MensajeChatModel.TIPO_ADJUNTO_PAGO_RECHAZADO:
			return new AdjuntoPagoModel(ubicacion, tipo);
		default:
			return null;
		}
	}

	/**
	 * Texto que se envía como ubicación del adjunto, el mismo que DatabaseService guarda.
	 */
	private static String getUbicacionAdjunto(AdjuntoModel adjunto) {
		// Checks run in this order and the first match wins. A null attachment matches none of
		// them and gives "".
		if (adjunto instanceof AdjuntoUbicacionModel)
			return ((AdjuntoUbicacionModel) adjunto).posicion.toString();
		if (adjunto instanceof AdjuntoEmpresaOfertaModel)
			return "" + ((AdjuntoEmpresaOfertaModel) adjunto).id;
		if (adjunto instanceof AdjuntoImagenModel)
			return ((AdjuntoImagenModel) adjunto).uri;
		if (adjunto instanceof AdjuntoVideoModel)
			return ((AdjuntoVideoModel) adjunto).uri;
		if (adjunto instanceof AdjuntoRespuestaModel)
			return ((AdjuntoRespuestaModel) adjunto).uri;
		if (adjunto instanceof AdjuntoPagoModel)
			return ((AdjuntoPagoModel) adjunto).uri;
		return "";
	}

	@Override
	public MensajeChatModel getMensajeChatModel(JSONObject obj) {
		try {
			// Any non-zero "evento" makes an event message, whose text goes through setMensaje
			// instead of the field.
			MensajeChatModel mensaje = obj.optInt("evento", 0) != 0 ? new MensajeChatEventoModel() : new MensajeChatModel();
			// id, momento and mensaje are required. A missing one throws, the catch below logs it,
			// and the method returns null for this message.
			mensaje.idMensaje = obj.getInt("id");
			mensaje.idContacto = obj.optInt("usuario_id", 0);
			mensaje.idGrupo = obj.optInt("grupo_id", 0);
			mensaje.nombreRemitente = texto(obj, "nombre_remitente", null);
			mensaje.setMomentoFromString(obj.getString("momento"));
			if (mensaje instanceof MensajeChatEventoModel)
				((MensajeChatEventoModel) mensaje).setMensaje(obj.getString("mensaje"));
			else
				mensaje.mensaje = obj.getString("mensaje");
			mensaje.tipoAdjunto = obj.optInt("tipo_adjunto", MensajeChatModel.TIPO_ADJUNTO_SIN_ADJUNTO);
			mensaje.urlAdjunto = texto(obj, "url_adjunto", "");
			mensaje.entregado = obj.optInt("entregado", 0) == 1;
			// leido stays an integer, unlike entregado, which is read as 1 or not.
			mensaje.leido = obj.optInt("leido", 0);

			String ubicacion = texto(obj, "ubicacion", "");
			int tipo = mensaje.tipoAdjunto;
			// Imágenes y vídeos se quedan en el servidor hasta que se pulsan: adjunto_descargado
			// guarda su URL. La miniatura llega en Base64 y se guarda como archivo.
			if (tipo == MensajeChatModel.TIPO_ADJUNTO_IMAGEN || tipo == MensajeChatModel.TIPO_ADJUNTO_VIDEO
					|| tipo == MensajeChatModel.TIPO_ADJUNTO_IMAGEN_SOLICITA_RESPUESTA) {
				mensaje.adjunto_descargado = mensaje.urlAdjunto;
				String miniatura = texto(obj, "miniatura", "");
				if (!miniatura.equals("")) {
					InputStream is = new ByteArrayInputStream(Base64.decode(miniatura, Base64.DEFAULT));
					// Both image types share the image thumbnail store. The file is named after
					// the message id, so message 42 saves under "42".
					if (tipo == MensajeChatModel.TIPO_ADJUNTO_VIDEO)
						mensaje.miniatura = PhoneServices.ExternalStorage().guardarThumbVideo(is, "" + mensaje.idMensaje);
					else
						mensaje.miniatura = PhoneServices.ExternalStorage().guardarThumbImagen(is, "" + mensaje.idMensaje);
				}
			}
			// The message text goes along as well, because empresa and oferta attachments need it.
			if (tipo != MensajeChatModel.TIPO_ADJUNTO_SIN_ADJUNTO)
				mensaje.adjunto = getAdjunto(tipo, ubicacion, mensaje.mensaje);
			return mensaje;
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return null;
		}
	}

	// ----------------------------------------------------------------------------------------
	// Sesión y login
	// ----------------------------------------------------------------------------------------

	@Override
	public String getSessionId() {
		// Null before the first login, after a session error, after a failed login, and after the
		// account is deleted.
		return _sesion;
	}

	@Override
	public boolean esEntornoTest() {
		return ApplicationService.isTestServer();
	}

	/**
	 * Inicia sesión con el hash md5 de la clave. Usuario o clave incorrectos lanzan
	 * LoginUsuarioOPwdNoValidosException.
	 */
	private PerfilModel loginConHash(String usuario, String hashClave) throws Exception {
		// Cleared first so the login post carries no old session. If login fails, the session
		// stays null.
		_sesion = null;
		// Posts through ejecutarPost directly. A session error here is therefore not answered with
		// another login, which would call this method again.
		JSONObject respuesta = ejecutarPost(_CMD_LOGIN, valores("usuario", usuario, "pwd", hashClave, "version", ApplicationService.getAppVersion()), null);
		// Checked before comprobarError so that code 3 becomes the specific credentials exception
		// rather than a general WebServiceException.
		if (respuesta.optInt("error", ERROR_OK) == ERROR_CREDENCIALES)
			throw new LoginUsuarioOPwdNoValidosException();
		comprobarError(_CMD_LOGIN, respuesta);

		JSONObject datos = respuesta.getJSONObject(clave(_CMD_LOGIN));
		// A response without a session leaves _sesion null, and the next request goes without one.
		_sesion = texto(datos, "sesion", null);
		PerfilModel perfil = new PerfilModel();
		aplicarPerfil(datos, perfil);
		// The hash that was sent is kept, so login() can sign in again later without the plain
		// password.
		perfil.pwdHash = hashClave;
		return perfil;
	}

	@Override
	public PerfilModel login(String pUsuario, String pClave) throws Exception {
		return loginConHash(pUsuario, Services.Utilidades().md5(pClave));
	}

	@Override
	public PerfilModel login() throws Exception {
		// Needs a stored profile with a non-zero id and a non-empty hash. Otherwise it fails the
		// same way wrong credentials do.
		PerfilModel perfil = Services.registro().getPerfil();
		if (perfil == null || perfil.id == 0 || perfil.pwdHash == null || perfil.pwdHash.equals(""))
			throw new LoginUsuarioOPwdNoValidosException();
		// Logs in with the nick when it is set and non-empty. Otherwise it uses the phone number.
		String usuario = perfil.nick != null && !perfil.nick.equals("") ? perfil.nick : perfil.telefono;
		return loginConHash(usuario, perfil.pwdHash);
	}

	/**
	 * Copia el perfil recibido sobre el perfil de la sesión, lo persiste y devuelve su id.
	 */
	private int guardarPerfilLogin(PerfilModel recibido) {
		// Copies into the session's own profile object. idPublico, descubrir, both email flags and
		// validado are not copied and keep their local values.
		PerfilModel perfil = Services.registro().getPerfil();
		perfil.id = recibido.id;
		perfil.nick = recibido.nick;
		perfil.nombre = recibido.nombre;
		perfil.estado = recibido.estado;
		perfil.telefono = recibido.telefono;
		perfil.mail = recibido.mail;
		perfil.pais = recibido.pais;
		perfil.codigoArea = recibido.codigoArea;
		perfil.versionMinima = recibido.versionMinima;
		perfil.versionActual = recibido.versionActual;
		perfil.versionCondiciones = recibido.versionCondiciones;
		perfil.ultimasCondiciones = recibido.ultimasCondiciones;
		perfil.condicionesLegales = recibido.condicionesLegales;
		perfil.urlRespuestaBancoOk = recibido.urlRespuestaBancoOk;
		perfil.urlRespuestaBancoFallo = recibido.urlRespuestaBancoFallo;
		perfil.pwdHash = recibido.pwdHash;
		// Saved on the calling thread. Both loginAsync variants call this from their worker
		// thread.
		LocalStorageServices.localStorage().persistePerfil();
		return perfil.id;
	}

	/**
	 * Usuario o clave incorrectos se comunican con Do(0), que LoginService convierte en
	 * LoginUsuarioOPwdNoValidosException; el resto de fallos van a Error.
	 */
	@Override
	public void loginAsync(final String usuario, final String clave, final IActionEx<Integer> callback) {
		// The profile is saved only after login succeeds. Wrong credentials reach the callback as
		// Do(0), any other failure is logged and goes to Error, and success gives Do with the
		// profile id.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int resultado;
				try {
					resultado = guardarPerfilLogin(login(usuario, clave));
				} catch (LoginUsuarioOPwdNoValidosException e) {
					resultado = 0;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					if (callback != null)
						callback.Error(e);
					return;
				}
				if (callback != null)
					callback.Do(resultado);
			}
		}).start();
	}

	@Override
	public void loginAsync(final IActionEx<Integer> callback) {
		// Unlike the variant above, wrong credentials also go to Error here, and failures are not
		// logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int id = guardarPerfilLogin(login());
					if (callback != null)
						callback.Do(id);
				} catch (Exception e) {
					if (callback != null)
						callback.Error(e);
				}
			}
		}).start();
	}

	// ----------------------------------------------------------------------------------------
	// Registro y perfil
	// ----------------------------------------------------------------------------------------

	@Override
	public boolean nickOcupado(String nick) throws Exception {
		// getBoolean throws when the key is missing or not a boolean, and that exception goes to
		// the caller.
		return peticion(_CMD_NICK_OCUPADO, valores("nick", nick), null).getBoolean(clave(_CMD_NICK_OCUPADO));
	}

	@Override
	public void nickOcupadoAsync(final String nick, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null on failure, so the callback can tell a failed check from a free nick.
				Boolean ocupado = null;
				try {
					ocupado = nickOcupado(nick);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(ocupado);
			}
		}).start();
	}

	@Override
	public boolean mailOcupado(String eMail) throws Exception {
		return peticion(_CMD_MAIL_OCUPADO, valores("mail", eMail), null).getBoolean(clave(_CMD_MAIL_OCUPADO));
	}

	@Override
	public void mailOcupadoAsync(final String eMail, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null on failure, as in nickOcupadoAsync.
				Boolean ocupado = null;
				try {
					ocupado = mailOcupado(eMail);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(ocupado);
			}
		}).start();
	}

	/**
	 * El servidor manda la clave al correo y la devuelve, para que la app la compare con la que
	 * escriba el usuario.
	 */
	@Override
	public String EnviarMailParaConfirmacion(String eMail) throws Exception {
		return peticion(_CMD_MAIL_CONFIRMACION, valores("mail", eMail), null).getString(clave(_CMD_MAIL_CONFIRMACION));
	}

	@Override
	public void enviarMailParaConfirmacionAsync(final String eMail, final IAction<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null on failure. Otherwise the key the server mailed.
				String claveMail = null;
				try {
					claveMail = EnviarMailParaConfirmacion(eMail);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(claveMail);
			}
		}).start();
	}

	/**
	 * RegistroService pasa el correo primero y la clave después.
	 */
	@Override
	public void compruebaClaveValidacionAsync(final String mail, final String claveValidacion, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean correcta = false;
				try {
					// Uses ejecutarPeticion, so a non-zero code becomes false instead of an
					// exception. A response without "error" also counts as wrong, through the
					// ERROR_GENERAL default.
					JSONObject respuesta = ejecutarPeticion(_CMD_COMPRUEBA_CLAVE, valores("mail", mail, "clave", claveValidacion), null);
					correcta = respuesta.optInt("error", ERROR_GENERAL) == ERROR_OK;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcta);
			}
		}).start();
	}

	@Override
	public void borraClaveValidacionMail() {
		// The local key and attempt count are cleared and saved before the server call. If the
		// server call fails, it is only logged, and the local state stays cleared.
		PerfilModel perfil = Services.registro().getPerfil();
		perfil.claveMail = null;
		perfil.intentosClaveMail = 0;
		LocalStorageServices.localStorage().persistePerfilAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					peticion(_CMD_BORRA_CLAVE, null, null);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public EnvioDatosServidorResponseModel envioDatosUsuario(EnvioDatosServidorRequestModel request) throws Exception {
		// The error code is returned, not thrown, so callers can map the registration codes. The
		// id and session are read only on success.
		JSONObject respuesta = ejecutarPeticion(_CMD_ENVIO_DATOS, valores("nick", request.nick, "nombre", request.nombre, "pwd", request.pwd), null);
		// A missing code counts as a general error.
		int error = respuesta.optInt("error", ERROR_GENERAL);
		Integer id = null;
		if (error == ERROR_OK) {
			JSONObject datos = respuesta.getJSONObject(clave(_CMD_ENVIO_DATOS));
			id = datos.getInt("id");
			_sesion = texto(datos, "sesion", null);
		}
		return new EnvioDatosServidorResponseModel(error, id);
	}

	/**
	 * RegistroService pasa nick (con sufijo), nombre y el md5 de la clave. Devuelve el código de
	 * error del servidor (0 correcto; 6, 8 y 10 de registro) o 1 si la petición falla.
	 */
	@Override
	public void envioDatosUsuarioAsync(final String nick, final String nombre, final String pwdMD5, final IAction<Integer> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts at ERROR_GENERAL so a thrown exception reports 1.
				int codigo = ERROR_GENERAL;
				try {
					EnvioDatosServidorResponseModel respuesta = envioDatosUsuario(new EnvioDatosServidorRequestModel(nick, nombre, pwdMD5));
					codigo = respuesta.error;
					if (codigo == ERROR_OK) {
						// On success the id comes from the server and the other fields from the
						// arguments. They go into the session profile, which is saved on this
						// thread.
						PerfilModel perfil = Services.registro().getPerfil();
						perfil.id = respuesta.id;
						perfil.nick = nick;
						perfil.nombre = nombre;
						perfil.pwdHash = pwdMD5;
						LocalStorageServices.localStorage().persistePerfil();
					}
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(codigo);
			}
		}).start();
	}

	@Override
	public void enviarDatosUser(final String nick, final int numero_usuario_sms, final String nombre, final String apellidos, final String correo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The SMS user number is sent as text, and failures are only logged.
					peticion(_CMD_ENVIAR_DATOS_USER, valores("nick", nick, "numero", "" + numero_usuario_sms, "nombre", nombre, "apellidos", apellidos, "mail", correo), null);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public void eliminarCuentaAsync(final String motivoBajaCadena, final IActionEx<Void> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					peticion(_CMD_ELIMINAR_CUENTA, valores("motivo", motivoBajaCadena), null);
					// Cleared only after the server accepts. Later requests go without a session
					// until the next login.
					_sesion = null;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					if (callback != null)
						callback.Error(e);
					return;
				}
				if (callback != null)
					callback.Do(null);
			}
		}).start();
	}

	@Override
	public void actualizaPerfil() {
		PerfilModel perfil = Services.registro().getPerfil();
		try {
			// Flags are sent as "1" or "0". The accepted conditions version comes from
			// ultimasCondicionesAceptadas. Phone and mail are not sent here, because they have
			// their own confirming commands.
			peticion(_CMD_ACTUALIZA_PERFIL, valores("nombre", perfil.nombre, "estado", perfil.estado, "pais", perfil.pais,
					"codigoArea", perfil.codigoArea, "idPublico", perfil.idPublico ? "1" : "0", "descubrir", perfil.descubrir ? "1" : "0",
					"condicionesAceptadas", "" + perfil.ultimasCondicionesAceptadas,
					"avisosEmailEmpresa", perfil.avisosEmailEmpresa ? "1" : "0", "avisosEmailPersonal", perfil.avisosEmailPersonal ? "1" : "0"), null);
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
	}

	@Override
	public void actualizaPerfilAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Errors are already logged inside actualizaPerfil, so the thread ends quietly on
				// failure.
				actualizaPerfil();
			}
		}).start();
	}

	@Override
	public void sincronizarPerfilAsync(final IAction<PerfilModel> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Read before the request. On failure the callback still gets this profile
				// unchanged, never null.
				PerfilModel perfil = Services.registro().getPerfil();
				try {
					JSONObject respuesta = peticion(_CMD_SINCRONIZAR_PERFIL, null, null);
					// Merged through aplicarPerfil, so fields the server leaves out keep their
					// local values.
					aplicarPerfil(respuesta.getJSONObject(clave(_CMD_SINCRONIZAR_PERFIL)), perfil);
					LocalStorageServices.localStorage().persistePerfil();
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(perfil);
			}
		}).start();
	}

	@Override
	public void validarTelefono(String telefono) throws Exception {
		// peticion throws on any error, so the local phone changes only after the server accepts
		// it.
		peticion(_CMD_VALIDAR_TELEFONO, valores("telefono", telefono), null);
		PerfilModel perfil = Services.registro().getPerfil();
		perfil.telefono = telefono;
		LocalStorageServices.localStorage().persistePerfil();
	}

	@Override
	public void confirmarMail(String mail) throws Exception {
		// Same order as validarTelefono: the local mail changes only after the server accepts.
		peticion(_CMD_CONFIRMAR_MAIL, valores("mail", mail), null);
		PerfilModel perfil = Services.registro().getPerfil();
		perfil.mail = mail;
		LocalStorageServices.localStorage().persistePerfil();
	}

	/**
	 * Devuelve null cuando no hay usuario con ese teléfono o correo validado.
	 */
	@Override
	public PerfilModel ObtenerUsuarioPorTelefonoMail(String telefono) throws Exception {
		// The field "dato" carries the phone or the mail. Code 4, or a null data key, returns null
		// before comprobarError. Any other error throws.
		JSONObject respuesta = ejecutarPeticion(_CMD_USUARIO_POR_TELEFONO_MAIL, valores("dato", telefono), null);
		if (respuesta.optInt("error", ERROR_OK) == ERROR_NO_ENCONTRADO || respuesta.isNull(clave(_CMD_USUARIO_POR_TELEFONO_MAIL)))
			return null;
		comprobarError(_CMD_USUARIO_POR_TELEFONO_MAIL, respuesta);
		PerfilModel perfil = new PerfilModel();
		aplicarPerfil(respuesta.getJSONObject(clave(_CMD_USUARIO_POR_TELEFONO_MAIL)), perfil);
		return perfil;
	}

	@Override
	public String getConfirmacionTelefono(Integer idCuentaTwitter) throws Exception {
		// A null id is sent as an empty field.
		JSONObject respuesta = peticion(_CMD_CONFIRMACION_TELEFONO, valores("id", idCuentaTwitter == null ? "" : "" + idCuentaTwitter), null);
		// A JSON null or a missing value comes back as null.
		return texto(respuesta, clave(_CMD_CONFIRMACION_TELEFONO), null);
	}

	@Override
	public void getConfirmacionTelefonoAsync(final int idCuentaTwitter, final IAction<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null on failure.
				String telefono = null;
				try {
					telefono = getConfirmacionTelefono(idCuentaTwitter);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(telefono);
			}
		}).start();
	}

	/**
	 * Devuelve null mientras el servidor no haya recibido el SMS de ese push temporal.
	 */
	@Override
	public String GetTelefonoConfirmadoSinUsuario(int idPerfil) throws Exception {
		// The profile id is sent as the field "idPush".
		JSONObject respuesta = peticion(_CMD_TELEFONO_CONFIRMADO, valores("idPush", "" + idPerfil), null);
		return texto(respuesta, clave(_CMD_TELEFONO_CONFIRMADO), null);
	}

	@Override
	public int getPushTemporal(String telefono) throws Exception {
		// The data must be an integer, or getInt throws.
		return peticion(_CMD_PUSH_TEMPORAL, valores("push", telefono), null).getInt(clave(_CMD_PUSH_TEMPORAL));
	}

	@Override
	public void emularEnvioSMSRecuperarPwd(final String telefono, final String newpwd, IAction<Exception> callback) {
		// Runs on the calling thread. The callback gets null on success or the caught exception.
		Exception resultado = null;
		try {
			peticion(_CMD_EMULAR_SMS, valores("telefono", telefono, "texto", newpwd), null);
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			resultado = e;
		}
		if (callback != null)
			callback.Do(resultado);
	}

	@Override
	public RecuperarPwdMailModel enviarMailRecuperarPwd(String eMail) throws Exception {
		// Code 4 becomes RegistroMailIncorrectoException. Other errors go through comprobarError.
		JSONObject respuesta = ejecutarPeticion(_CMD_MAIL_RECUPERAR_PWD, valores("mail", eMail), null);
		if (respuesta.optInt("error", ERROR_OK) == ERROR_NO_ENCONTRADO)
			throw new RegistroMailIncorrectoException(accion(_CMD_MAIL_RECUPERAR_PWD) + ": correo no registrado");
		comprobarError(_CMD_MAIL_RECUPERAR_PWD, respuesta);
		JSONObject datos = respuesta.getJSONObject(clave(_CMD_MAIL_RECUPERAR_PWD));
		// id, clave and nick are all required. A missing one throws JSONException.
		return new RecuperarPwdMailModel(datos.getInt("id"), datos.getString("clave"), datos.getString("nick"));
	}

	/**
	 * Usa el id y la clave de recuperación que RecuperarPwdService dejó en el perfil.
	 */
	@Override
	public void enviarNuevaPwd(String newpwd) throws Exception {
		PerfilModel perfil = Services.registro().getPerfil();
		// Reads id and claveMail from the session profile, so those must be set before this call.
		peticion(_CMD_NUEVA_PWD, valores("id", "" + perfil.id, "clave", perfil.claveMail, "pwd", newpwd), null);
	}

	@Override
	public void enviarNuevaPwdNavarra(String newpwd, String DNI) throws Exception {
		PerfilModel perfil = Services.registro().getPerfil();
		// Same fields as enviarNuevaPwd, plus "dni".
		peticion(_CMD_NUEVA_PWD_NAVARRA, valores("id", "" + perfil.id, "clave", perfil.claveMail, "pwd", newpwd, "dni", DNI), null);
	}

	@Override
	public void registrarPush(String telefonoConPrefijo) throws Exception {
		// Throws on any error code, as do the other synchronous commands built on peticion.
		peticion(_CMD_REGISTRAR_PUSH, valores("push", telefonoConPrefijo), null);
	}

	@Override
	public void desregistrarPush(String telefono) throws Exception {
		peticion(_CMD_DESREGISTRAR_PUSH, valores("push", telefono), null);
	}

	@Override
	public String getLineaSMS(String telefono) throws Exception {
		return peticion(_CMD_LINEA_SMS, valores("pais", telefono), null).getString(clave(_CMD_LINEA_SMS));
	}

	@Override
	public Boolean getFBAccountKitActivado(String idioma, String version) throws Exception {
		return peticion(_CMD_FB_ACCOUNT_KIT, valores("pais", idioma, "app", version), null).getBoolean(clave(_CMD_FB_ACCOUNT_KIT));
	}

	// ----------------------------------------------------------------------------------------
	// Contactos y grupos
	// ----------------------------------------------------------------------------------------

	@Override
	public ArrayList<ContactoModel> getContactos(ArrayList<Integer> idContactos) {
		try {
			// Example: ids [4, 9] are sent as "4,9". Any failure gives an empty list, never null.
			JSONObject respuesta = peticion(_CMD_GET_CONTACTOS, valores("ids", unir(idContactos)), null);
			return getContactosModel(respuesta.getJSONArray(clave(_CMD_GET_CONTACTOS)));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return new ArrayList<ContactoModel>();
		}
	}

	@Override
	public ArrayList<ContactoModel> getGrupos(ArrayList<Integer> idGrupos) {
		try {
			// Same parser as contacts, so groups come back as ContactoModel with a non-zero
			// tipoGrupo.
			JSONObject respuesta = peticion(_CMD_GET_GRUPOS, valores("ids", unir(idGrupos)), null);
			return getContactosModel(respuesta.getJSONArray(clave(_CMD_GET_GRUPOS)));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return new ArrayList<ContactoModel>();
		}
	}

	/**
	 * La primera lista trae teléfonos y la segunda correos.
	 */
	@Override
	public ArrayList<ContactoModel> getContactosRegistrados(ArrayList<ArrayList<String>> contactosServer) throws Exception {
		// Needs at least one list. The second is optional and is sent as "" when absent.
		ContentValues parametros = valores("telefonos", unir(contactosServer.get(0)), "mails", contactosServer.size() > 1 ? unir(contactosServer.get(1)) : "");
		JSONObject respuesta = peticion(_CMD_CONTACTOS_REGISTRADOS, parametros, null);
		return getContactosModel(respuesta.getJSONArray(clave(_CMD_CONTACTOS_REGISTRADOS)));
	}

	/**
	 * Un contacto no encontrado se devuelve con id 0. El encontrado lo guarda en local quien lo
	 * recibe (la pantalla principal, tras comprobar que no estaba ya en su lista).
	 */
	@Override
	public ContactoModel agregarContacto(ContactoQueryModel contacto) throws Exception {
		// Searches by user name, phone and mail at once. A null data key or a null id gives the
		// empty model.
		JSONObject respuesta = peticion(_CMD_BUSCAR_CONTACTO, valores("username", contacto.userName, "telefono", contacto.telefono, "mail", contacto.mail), null);
		String clave = clave(_CMD_BUSCAR_CONTACTO);
		if (respuesta.isNull(clave) || respuesta.getJSONObject(clave).isNull("id"))
			return new ContactoModel();
		return getContactoModel(respuesta.getJSONObject(clave));
	}

	/**
	 * Guarda cada contacto del servidor y lo pasa al delegado; un null final indica el fin.
	 */
	@Override
	public void sincronizarContactosAsync(final IAction<ContactoModel> callback) {
		// Each contact is saved locally before it is reported. The sync time is stored only after
		// every contact is saved. A failure midway leaves the earlier contacts saved, and the
		// final Do(null) is sent after a failure as well.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject respuesta = peticion(_CMD_SINCRONIZAR_CONTACTOS, null, null);
					for (ContactoModel contacto : getContactosModel(respuesta.getJSONArray(clave(_CMD_SINCRONIZAR_CONTACTOS)))) {
						LocalStorageServices.contactos().guardarContacto(contacto);
						if (callback != null)
							callback.Do(contacto);
					}
					PerfilModel perfil = Services.registro().getPerfil();
					perfil.ultimaActualizacionContactos = new Date().getTime();
					LocalStorageServices.localStorage().persistePerfil();
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(null);
			}
		}).start();
	}

	@Override
	public void eliminarContactoAsync(final int idAmigo, final int idUsuario) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The second argument goes in the field "tipo".
					peticion(_CMD_ELIMINAR_CONTACTO, valores("id", "" + idAmigo, "tipo", "" + idUsuario), null);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public void bloquearContacto(final int idContacto, final boolean bloquear, final IAction<Boolean> callback) {
		// Runs on the calling thread. The local block changes only after the server accepts, and
		// the callback gets false if either step fails.
		boolean correcto = false;
		try {
			peticion(_CMD_BLOQUEAR_CONTACTO, valores("id", "" + idContacto, "bloquear", bloquear ? "1" : "0"), null);
			LocalStorageServices.contactos().bloquear(idContacto, bloquear);
			correcto = true;
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		if (callback != null)
			callback.Do(correcto);
	}

	@Override
	public void guardarSuscripciones(final ArrayList<String> idsSuscritosConPush, final ArrayList<String> idsSuscritosSinPush, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean correcto = false;
				try {
					// "gru" holds the ids subscribed with push and "sus" those without. Each is
					// joined with commas.
					peticion(_CMD_GUARDAR_SUSCRIPCIONES, valores("gru", unir(idsSuscritosConPush), "sus", unir(idsSuscritosSinPush)), null);
					correcto = true;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcto);
			}
		}).start();
	}

	/**
	 * Un grupo con id 0 se crea; si no, se modifica. Los integrantes viajan como ids separados por
	 * comas.
	 */
	@Override
	public void actualizarGrupoAsync(final ContactoModel contacto, final IActionEx<ContactoModel> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContactoModel grupo;
				try {
					// Members are sent as their ids. With null members the field is "".
					ArrayList<Integer> integrantes = new ArrayList<Integer>();
					if (contacto.integrantes != null)
						for (ContactoModel integrante : contacto.integrantes)
							integrantes.add(integrante.id);
					JSONObject respuesta = peticion(_CMD_ACTUALIZAR_GRUPO, valores("id", "" + contacto.id, "nombre", contacto.nombre,
							"tipo", "" + contacto.tipoGrupo, "integrantes", unir(integrantes)), null);
					grupo = getContactoModel(respuesta.getJSONObject(clave(_CMD_ACTUALIZAR_GRUPO)));
					// The photo passed in replaces whatever getContactoModel stored from the
					// response.
					grupo.foto = contacto.foto;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					if (callback != null)
						callback.Error(e);
					return;
				}
				if (callback != null)
					callback.Do(grupo);
			}
		}).start();
	}

	@Override
	public void abandonarGrupoAsync(final int idGrupo, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean correcto = false;
				try {
					peticion(_CMD_ABANDONAR_GRUPO, valores("id", "" + idGrupo), null);
					correcto = true;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcto);
			}
		}).start();
	}

	/**
	 * ContactosService pasa el tipo de silencio (GRUPOS_SILENCIAR_*) como segundo argumento. El
	 * servidor devuelve el final del silencio en milisegundos (0 sin silencio).
	 */
	@Override
	public void silenciarGrupo(final int idGrupo, final int tipoSilencio, final IActionEx<Date> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Date hasta;
				try {
					JSONObject respuesta = peticion(_CMD_SILENCIAR_GRUPO, valores("id", "" + idGrupo, "tipo", "" + tipoSilencio), null);
					// The server value is read as milliseconds since the epoch, so 0 gives a Date
					// at the epoch.
					hasta = new Date(respuesta.getLong(clave(_CMD_SILENCIAR_GRUPO)));
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					if (callback != null)
						callback.Error(e);
					return;
				}
				if (callback != null)
					callback.Do(hasta);
			}
		}).start();
	}

	@Override
	public void getGruposContactoAsync(final int idContacto, final IAction<ArrayList<GrupoMultidifusionModel>> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Groups parsed before a failure stay in the list, so the callback can get a
				// partial list, but never null.
				ArrayList<GrupoMultidifusionModel> grupos = new ArrayList<GrupoMultidifusionModel>();
				try {
					JSONArray array = peticion(_CMD_GRUPOS_CONTACTO, valores("id", "" + idContacto), null).getJSONArray(clave(_CMD_GRUPOS_CONTACTO));
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						GrupoMultidifusionModel grupo = new GrupoMultidifusionModel();
						grupo.id = obj.getInt("id");
						grupo.nombre = obj.getString("nombre");
						grupo.difusion = obj.optInt("difusion", 0) == 1;
						grupo.integrante = obj.optInt("integrante", 0) == 1;
						grupo.fechaCreacion = texto(obj, "fechaCreacion", null);
						grupos.add(grupo);
					}
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(grupos);
			}
		}).start();
	}

	@Override
	public void asignarFotoAsync(final int idContacto, final String nombreFoto, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean correcto = false;
				try {
					// nombreFoto is the path of the file to upload, posted under the
					// "uploadedfile" form field.
					peticion(_CMD_ASIGNAR_FOTO, valores("id", "" + idContacto), nombreFoto);
					correcto = true;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcto);
			}
		}).start();
	}

	// ----------------------------------------------------------------------------------------
	// Chat
	// ----------------------------------------------------------------------------------------

	/**
	 * ChatService pasa el contacto y el grupo de la conversación abierta (0 para todos). El
	 * servidor devuelve los mensajes dirigidos al usuario que aún no ha marcado como recibidos.
	 */
	@Override
	public ArrayList<MensajeChatModel> getNuevosMensajesChat(int idContacto, int idGrupo, boolean soloSinLeer) {
		ArrayList<MensajeChatModel> mensajes = new ArrayList<MensajeChatModel>();
		try {
			// soloSinLeer goes as "adelante", "1" or "0".
			JSONObject respuesta = peticion(_CMD_NUEVOS_MENSAJES, valores("idContacto", "" + idContacto, "idGrupo", "" + idGrupo, "adelante", soloSinLeer ? "1" : "0"), null);
			JSONArray array = respuesta.getJSONArray(clave(_CMD_NUEVOS_MENSAJES));
			for (int i = 0; i < array.length(); i++) {
				MensajeChatModel mensaje = getMensajeChatModel(array.getJSONObject(i));
				// Messages that getMensajeChatModel could not read arrive as null and are skipped.
				if (mensaje != null)
					mensajes.add(mensaje);
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return mensajes;
	}

	/**
	 * Envía toda la bandeja de salida (la conversación puede ser null). Web() y WebEnvio() comparten
	 * el bloqueo, así que un mensaje nunca se envía dos veces a la vez.
	 */
	@Override
	public void enviarMensajes(final ConversacionModel conversacion) {
		// The lock is held across every network call of the loop. A second caller waits until the
		// whole outbox has been sent.
		synchronized (_bloqueoEnvio) {
			for (MensajeChatEnvioModel mensaje : LocalStorageServices.DatabaseService().getMensajesSalida()) {
				// Marked as in transit before the request. The catch below sets it back to
				// pending, so the next run sends it again.
				Services.chat().setEstadoMensajeSalida(mensaje, ChatService.ESTADO_MENSAJE_SALIDA_EN_CAMINO);
				try {
					String rutaArchivo = null;
					// Only image and video attachments upload a file. Other types send just their
					// ubicacion text.
					if (mensaje.adjunto instanceof AdjuntoImagenModel)
						rutaArchivo = ((AdjuntoImagenModel) mensaje.adjunto).uri;
					else if (mensaje.adjunto instanceof AdjuntoVideoModel)
						rutaArchivo = ((AdjuntoVideoModel) mensaje.adjunto).uri;
					JSONObject respuesta = peticion(_CMD_ENVIAR_MENSAJE, valores("destinos", mensaje.destinosString(), "grupo", "" + mensaje.idGrupo,
							"mensaje", mensaje.mensaje, "tipo_adjunto", "" + mensaje.tipoAdjunto, "ubicacion", getUbicacionAdjunto(mensaje.adjunto),
							"timeStamp", "" + mensaje.timeStamp), rutaArchivo);
					JSONObject datos = respuesta.getJSONObject(clave(_CMD_ENVIAR_MENSAJE));
					// The server's id and time replace the local ones before the database marks
					// the message sent.
					mensaje.idMensaje = datos.getInt("id");
					mensaje.setMomentoFromString(datos.getString("momento"));
					LocalStorageServices.DatabaseService().marcarMensajeEnviado(mensaje);
				} catch (Exception e) {
					Services.chat().setEstadoMensajeSalida(mensaje, ChatService.ESTADO_MENSAJE_SALIDA_PENDIENTE);
					Services.logger().registrarExcepcion(e);
				}
			}
		}
	}

	@Override
	public void enviarEscribiendoAsync(final int idDestino) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					peticion(_CMD_ESCRIBIENDO, valores("destino", "" + idDestino), null);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public void enviarRespuestaAsync(final ChatMensajeModel respuesta, final String comentario, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean correcto = false;
				try {
					peticion(_CMD_RESPUESTA, valores("idMensaje", "" + respuesta.mensajeId, "destino", "" + respuesta.contactoId,
							"grupo", "" + respuesta.idGrupo, "comentario", comentario), null);
					correcto = true;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcto);
			}
		}).start();
	}

	/**
	 * Lanza la excepción como RuntimeException para que ChatService no marque el mensaje como
	 * entregado si el servidor no lo aceptó.
	 */
	@Override
	public void marcarMensajeRecibido(MensajeChatModel msg) {
		try {
			// Sends a single id, with the same command that marcarMensajesRecibidos sends as a
			// list.
			peticion(_CMD_MARCAR_RECIBIDOS, valores("ids", "" + msg.idMensaje), null);
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * A null or empty list starts no thread and sends nothing.
	 */
	private void marcarAsync(final String[] comando, final ArrayList<Integer> idsMensajes, final boolean marcarEnLocal) {
		if (idsMensajes == null || idsMensajes.isEmpty())
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The local mark happens only after the server accepts, and only when
					// marcarEnLocal is true.
					peticion(comando, valores("ids", unir(idsMensajes)), null);
					if (marcarEnLocal)
						LocalStorageServices.DatabaseService().marcarLeidos(idsMensajes);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public void marcarMensajesRecibidos(ArrayList<Integer> idsMensajes) {
		// Server only. The local database is not touched.
		marcarAsync(_CMD_MARCAR_RECIBIDOS, idsMensajes, false);
	}

	/**
	 * Mensajes recibidos que en local siguen sin marcar: se confirman al servidor y después se
	 * marcan en local.
	 */
	@Override
	public void setMensajesSinRecibir(ArrayList<Integer> idsMensajes) {
		marcarAsync(_CMD_MARCAR_RECIBIDOS, idsMensajes, true);
	}

	@Override
	public void marcarMensajesLeidos(ArrayList<Integer> idsMensajes) {
		// Server only, as with the received mark.
		marcarAsync(_CMD_MARCAR_LEIDOS, idsMensajes, false);
	}

	/**
	 * Pregunta qué mensajes propios ya se entregaron y los marca como entregados.
	 */
	@Override
	public void comprobarSinEntregar(ArrayList<Integer> idMensajes) {
		try {
			// The server returns the ids already delivered, and each one is marked in turn. A
			// failure midway leaves the earlier ones marked.
			JSONArray entregados = peticion(_CMD_SIN_ENTREGAR, valores("ids", unir(idMensajes)), null).getJSONArray(clave(_CMD_SIN_ENTREGAR));
			for (int i = 0; i < entregados.length(); i++)
				Services.chat().MarcarMensajeEntregado(entregados.getInt(i));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Descarga un archivo del servidor y devuelve su stream, o lanza si la respuesta no es 200.
	 */
	private static HttpURLConnection abrirDescarga(String url) throws Exception {
		// Returns the open connection. The caller reads its stream and disconnects it.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoInput(true);
		conn.connect();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new WebServiceException("El servidor ha devuelto " + conn.getResponseCode() + " descargando " + url);
		return conn;
	}

	/**
	 * El tercer argumento es el identificador de la conversación (ChatElementoMensajeModel), que da
	 * la carpeta de la imagen. Devuelve la ruta local, o "" si falla.
	 */
	@Override
	public void descargarImagenAdjuntaAsync(final String urlMensajeHistorico, final int idMensaje, final String idConversacion, final IAction<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uri = "";
				try {
					HttpURLConnection conn = abrirDescarga(urlMensajeHistorico);
					// Decodes the whole image into memory. Data that is not an image gives null,
					// which the next check turns into a failure.
					Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
					conn.disconnect();
					if (bmp == null)
						throw new WebServiceException("Imagen no válida en " + urlMensajeHistorico);
					// Saved to app storage under the conversation's folder, also to the gallery
					// when the profile asks for it, and then the database gets the local path.
					uri = PhoneServices.ExternalStorage().guardarImagenAdjunta(bmp, "" + idMensaje, idConversacion);
					if (Services.registro().getPerfil().guardarEnGaleria)
						PhoneServices.ExternalStorage().guardarImagenAdjuntaGaleria(bmp, "" + idMensaje, idConversacion);
					LocalStorageServices.DatabaseService().actualizarAdjuntoMensaje(uri, idMensaje);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					// "" on failure. A null path from storage is also turned into "" before the
					// callback.
					uri = "";
				}
				if (callback != null)
					callback.Do(uri == null ? "" : uri);
			}
		}).start();
	}

	@Override
	public void descargarVideoAdjuntoAsync(final String urlMensajeHistorico, final int idMensaje, final IAction<String> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uri = "";
				try {
					HttpURLConnection conn = abrirDescarga(urlMensajeHistorico);
					// The stream is handed to storage before disconnecting. The database is
					// updated only when storage returns a path.
					uri = PhoneServices.ExternalStorage().guardarVideo(conn.getInputStream(), "" + idMensaje);
					conn.disconnect();
					if (uri != null)
						LocalStorageServices.DatabaseService().actualizarAdjuntoMensaje(uri, idMensaje);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					uri = "";
				}
				if (callback != null)
					callback.Do(uri == null ? "" : uri);
			}
		}).start();
	}

	// ----------------------------------------------------------------------------------------
	// Caché, catálogos y otros
	// ----------------------------------------------------------------------------------------

	@Override
	public void actualizarCacheAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends the current hashes. The server answers with changed emoticons, changed
					// sectors and new hashes.
					PerfilModel perfil = Services.registro().getPerfil();
					JSONObject respuesta = peticion(_CMD_GET_CHANGES, valores("emoticonosHash", perfil.hash_emoticonos, "sectoresHash", perfil.hash_sectores), null);
					JSONObject cambios = respuesta.getJSONObject(clave(_CMD_GET_CHANGES));
					ContentValues emoticonos = new ContentValues();
					JSONArray arrayEmoticonos = cambios.getJSONArray("emoticonos");
					for (int i = 0; i < arrayEmoticonos.length(); i++) {
						JSONObject emoticono = arrayEmoticonos.getJSONObject(i);
						emoticonos.put(emoticono.getString("nombre"), emoticono.getString("imagen"));
					}
					ArrayList<SectorModel> sectores = new ArrayList<SectorModel>();
					JSONArray arraySectores = cambios.getJSONArray("sectores");
					for (int i = 0; i < arraySectores.length(); i++) {
						JSONObject sector = arraySectores.getJSONObject(i);
						sectores.add(new SectorModel(sector.getInt("id"), sector.getString("nombre"), null));
					}
					// Applied in one call after every part is parsed. A missing key throws before
					// the cache is touched.
					Services.cache().actualizarCache(cambios.getString("emoticonosHash"), cambios.getString("sectoresHash"), cambios.getString("globalHash"), emoticonos, sectores);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		}).start();
	}

	@Override
	public ArrayList<PaisModel> getPaises(String idioma) {
		try {
			// Returns null on failure, unlike the contact lists, which return empty.
			JSONArray array = peticion(_CMD_PAISES, valores("idioma", idioma), null).getJSONArray(clave(_CMD_PAISES));
			ArrayList<PaisModel> paises = new ArrayList<PaisModel>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PaisModel pais = new PaisModel();
				pais.nombre = obj.getString("nombre");
				pais.sufijo = obj.getString("sufijo");
				pais.codigo = obj.getString("codigo");
				pais.pedirCodigoArea = obj.optInt("pedirCodigoArea", 0) == 1;
				paises.add(pais);
			}
			return paises;
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return null;
		}
	}

	@Override
	public ContentValues getEmoticonos(String idioma) {
		// Empty on failure. A later emoticon with the same name overwrites the earlier one.
		ContentValues emoticonos = new ContentValues();
		try {
			JSONArray array = peticion(_CMD_EMOTICONOS, valores("idioma", idioma), null).getJSONArray(clave(_CMD_EMOTICONOS));
			for (int i = 0; i < array.length(); i++)
				emoticonos.put(array.getJSONObject(i).getString("nombre"), array.getJSONObject(i).getString("imagen"));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return emoticonos;
	}

	@Override
	public void enviarSugerencia(final String asunto, final String textoSugerencia, final IAction<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// True only when the server accepted the suggestion.
				boolean correcto = false;
				try {
					peticion(_CMD_SUGERENCIA, valores("asunto", asunto, "texto", textoSugerencia), null);
					correcto = true;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(correcto);
			}
		}).start();
	}

	/**
	 * Devuelve la nueva puntuación de la ubicación, o 0 si falla.
	 */
	@Override
	public void enviarPuntuacionUbicacion(final UbicacionModel centro, final float puntos, final IAction<Integer> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 0 on failure.
				int puntuacion = 0;
				try {
					puntuacion = peticion(_CMD_PUNTUACION, valores("id", "" + centro.id, "tipo", "" + centro.tipo, "puntos", "" + puntos), null)
							.getInt(clave(_CMD_PUNTUACION));
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(puntuacion);
			}
		}).start();
	}

	/**
	 * Los fallos de esta orden no se registran, para no repetirla en bucle.
	 */
	@Override
	public void registrarExcepcionAsync(final Exception ex) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringWriter traza = new StringWriter();
					ex.printStackTrace(new PrintWriter(traza));
					// The message is concatenated, so a null message is sent as the text "null".
					// The request goes through peticion and may log in again first.
					peticion(_CMD_LOG, valores("mensaje", "" + ex.getMessage(), "traza", traza.toString(), "version", ApplicationService.getAppVersion()), null);
				} catch (Exception e) {
					Services.logger().debug("WebService", accion(_CMD_LOG) + ": " + e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void setBadNetworkNotification(final IAction<Void> callback) {
		// Replaces any earlier callback. Null turns the notice off.
		_avisoRedDefectuosa = callback;
	}

	// ----------------------------------------------------------------------------------------
	// Intranet del centro
	// ----------------------------------------------------------------------------------------

	/**
	 * Devuelve los centros que coinciden con el texto, de id a nombre.
	 */
	@Override
	public HashMap<String, String> buscarCentros(String textoBusqueda) throws Exception {
		// Keyed by id in a HashMap, so the server's order is lost, and a repeated id keeps the
		// last name.
		JSONArray array = peticion(_CMD_BUSCAR_CENTROS, valores("texto", textoBusqueda), null).getJSONArray(clave(_CMD_BUSCAR_CENTROS));
		HashMap<String, String> centros = new HashMap<String, String>();
		for (int i = 0; i < array.length(); i++)
			centros.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i).getString("nombre"));
		return centros;
	}

	@Override
	public void verificarIntranet(final String usuario, final String clave, final String centro, final IAction<String[]> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null on failure. An empty array from the server gives an empty array, not null.
				String[] tokens = null;
				try {
					JSONArray array = peticion(_CMD_VERIFICAR_INTRANET, valores("usuario", usuario, "clave", clave, "centro", centro), null)
							.getJSONArray(clave(_CMD_VERIFICAR_INTRANET));
					tokens = new String[array.length()];
					for (int i = 0; i < array.length(); i++)
						tokens[i] = array.getString(i);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				if (callback != null)
					callback.Do(tokens);
			}
		}).start();
	}

	/**
	 * "" indica que el token del perfil ya no vale y hay que pedir otro.
	 */
	@Override
	public String comprobarCredencialesIntranet(PerfilModel pPerfil) {
		try {
			// Sends the profile's centre, user and token. A JSON null or missing value comes back
			// as "".
			return texto(peticion(_CMD_CREDENCIALES_INTRANET, valores("centro", pPerfil.centroIntranet, "usuario", pPerfil.userSchool,
					"token", pPerfil.tokenIntranet), null), clave(_CMD_CREDENCIALES_INTRANET), "");
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return "";
		}
	}

	@Override
	public String obtenerUrlWebCentroIntranet(PerfilModel pPerfil) {
		try {
			// The URL is read from the field "urlweb" of the data object. Any failure gives "".
			JSONObject datos = peticion(_CMD_URL_CENTRO, valores("centro", pPerfil.centroIntranet, "token", pPerfil.tokenIntranet), null)
					.getJSONObject(clave(_CMD_URL_CENTRO));
			return datos.getString("urlweb");
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return "";
		}
	}

	@Override
	public String getUrlComprobarDatos() throws Exception {
		// Throws on failure, unlike the other intranet calls.
		return peticion(_CMD_URL_COMPROBAR_DATOS, null, null).getString(clave(_CMD_URL_COMPROBAR_DATOS));
	}

	// ----------------------------------------------------------------------------------------
	// Pagos
	// ----------------------------------------------------------------------------------------

	/**
	 * Un fallo devuelve "".
	 */
	@Override
	public String getCardToken(String numberTarjeta) {
		try {
			// "" on failure.
			return peticion(_CMD_CARD_TOKEN, valores("number", numberTarjeta), null).getString(clave(_CMD_CARD_TOKEN));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return "";
		}
	}

	/**
	 * La fecha llega como "yyyy-MM-dd HH:mm:ss" en UTC.
	 */
	@Override
	public ArrayList<Pago> getPaymentsByUser() {
		ArrayList<Pago> pagos = new ArrayList<Pago>();
		try {
			JSONArray array = peticion(_CMD_PAGOS_USUARIO, null, null).getJSONArray(clave(_CMD_PAGOS_USUARIO));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Splitting on '-', ' ' and ':' gives six parts: year, month, day, hour, minute
				// and second.
				String[] f = obj.getString("fecha").split("[- :]");
				// The year stays a String for the mime4j DateTime constructor. The last argument
				// is the zone offset, 0 for UTC.
				DateTime fecha = new DateTime(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						Integer.parseInt(f[4]), Integer.parseInt(f[5]), 0);
				// One malformed payment ends the loop. Payments read before it stay in the
				// returned list.
				pagos.add(new Pago(obj.getInt("id"), fecha, obj.getString("descripcion"), obj.getDouble("importe"),
						texto(obj, "tarjeta", ""), obj.getInt("estado"), texto(obj, "token", ""), texto(obj, "metodoPago", "")));
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return pagos;
	}

	/**
	 * Devuelve el estado de la operación tras el pago (24 pagada, 25 rechazada) o -1 si falla.
	 */
	@Override
	public int tokenizedPayment(String pToken, String pComanda, String pImporte) {
		try {
			// The amount is sent as the text it was given.
			return peticion(_CMD_TOKENIZED_PAYMENT, valores("token", pToken, "operation", pComanda, "amount", pImporte), null).getInt(clave(_CMD_TOKENIZED_PAYMENT));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return -1;
		}
	}

	@Override
	public int updateOperation(String mComanda, String mToken) {
		try {
			// -1 on failure. Otherwise the integer the server returns.
			return peticion(_CMD_UPDATE_OPERATION, valores("operation", mComanda, "token", mToken), null).getInt(clave(_CMD_UPDATE_OPERATION));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return -1;
		}
	}

	/**
	 * Un fallo devuelve una operación vacía, para que quien la lea no reciba null.
	 */
	@Override
	public OperacionModel getOperation(String idOperacion) {
		try {
			// urlPago is optional and null when absent. importe, descripcion and estado are
			// required.
			JSONObject obj = peticion(_CMD_GET_OPERATION, valores("operation", idOperacion), null).getJSONObject(clave(_CMD_GET_OPERATION));
			return new OperacionModel(idOperacion, obj.getString("importe"), obj.getString("descripcion"), obj.getInt("estado"), texto(obj, "urlPago", null));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return new OperacionModel();
		}
	}

	@Override
	public int verificarEstadoPago(String pComanda) {
		try {
			return peticion(_CMD_ESTADO_PAGO, valores("operation", pComanda), null).getInt(clave(_CMD_ESTADO_PAGO));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return -1;
		}
	}

	@Override
	public String requestPaymentUrl(String pComanda, String pToken, String pSecundario, String pPasarela) {
		try {
			// Null on failure, unlike getCardToken, which returns "".
			return peticion(_CMD_URL_PAGO, valores("operation", pComanda, "token", pToken, "secondary", pSecundario, "gateway", pPasarela), null).getString(clave(_CMD_URL_PAGO));
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			return null;
		}
	}

	@Override
	public JSONObject post(String accion, ContentValues valores, String rutaArchivo) throws Exception {
		// The "?" prefix lets Uri parse the action as a query. For example,
		// "c=Mensajes&a=enviarMensaje" gives {"Mensajes", "enviarMensaje"}. It goes through
		// ejecutarPeticion, so error codes are returned to the caller unchecked.
		Uri uri = Uri.parse("?" + accion);
		return ejecutarPeticion(new String[] { uri.getQueryParameter("c"), uri.getQueryParameter("a") }, valores, rutaArchivo);
	}
}

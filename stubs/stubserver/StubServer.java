// Stand-in for the app's own servers (web API, directory, media, geocoding): see the class comment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own servers, which can't be had here: the main web API that WebService
 * calls ("/?c=Controller&a=action", form or multipart POST, replies
 * {"error":0,"msg":"","<action lowercased>":payload}), the directory API that GeoWebService calls
 * (same path, replies {"<action>":{"error":0,...}}), the media server (place images
 * "/Core/Imagenes/<id>/800|220", sector icons "/resources/img/sectores/<id>", message attachments
 * "/adjuntos/<id>"), the card payment gateway's pages ("/pasarela/<operation>" for a stored card,
 * "/pago/<operation>" for a new one), whose link goes to the bank's OK or failure URL of the profile,
 * "/banco/ok|fallo?operacion=..", and the geocoding service
 * ("<any path>/json?latlng=..|address=.."). Everything is kept in memory. Mails and SMS the real
 * server would send are kept in outboxes readable through getMails / getSms, and pushes through
 * getPushes; pushes also go through the push service's stand-in (stubs/pushservice/PushService).
 */
public class StubServer
{
	// Error codes, the same as WebService's.
	static final int OK = 0, GENERAL = 1, SESSION = 2, CREDENTIALS = 3, NOT_FOUND = 4, BAD_NICK = 6, BAD_CODE = 7, NICK_TAKEN = 8, BAD_NAME = 10;
	static final int PAID = 24, REJECTED = 25, PENDING = 23;
	/** The server's SMS line, written as the app's SMSService expects it ("0034..." becomes "+34..."). */
	static final String LINEA_SMS = "0034600000000";
	/** The legal terms the profile carries, and their version. */
	public static final String CONDICIONES = "<p>Condiciones de uso: los mensajes se guardan en el servidor hasta su entrega.</p>";
	static final int VERSION_CONDICIONES = 1;

	static class User
	{
		int id;
		String nick, pwdHash, nombre = "", estado = "", telefono, mail, pais = "es", codigoArea = "", foto, recoveryKey;
		boolean idPublico = true, descubrir = true, avisosEmailEmpresa = true, avisosEmailPersonal = true, empresa;
		int condicionesAceptadas;
		final Set<Integer> contacts = new HashSet<>(), blocked = new HashSet<>();
		final Set<String> push = new HashSet<>(), subsPush = new HashSet<>(), subsNoPush = new HashSet<>();
		final Map<Integer, Long> silenced = new HashMap<>();
	}

	static class Group
	{
		int id, tipo, owner;
		String nombre, foto;
		final List<Integer> members = new ArrayList<>();
	}

	static class Message
	{
		int id, from, group, tipo, evento;
		String momento, texto, ubicacion = "", url = "", miniatura = "";
		final List<Integer> to = new ArrayList<>();
		final Set<Integer> received = new HashSet<>(), read = new HashSet<>();
	}

	static class Operation
	{
		String id, importe, descripcion, token;
		int estado = PENDING, payer;
	}

	static class Place
	{
		int id, empresaId, sectorId, logoId;
		String nombre, descripcion = "", web = "";
		double lat, lon, precio;
		final List<JSONObject> comments = new ArrayList<>();
		final Map<Integer, Float> ratings = new HashMap<>();
		boolean offer;
	}

	private HttpServer server;
	private String base;
	private int nextId = 1;
	private final Random random = new Random();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<Integer, Group> groups = new LinkedHashMap<>();
	private final Map<Integer, Message> messages = new LinkedHashMap<>();
	private final Map<Integer, byte[]> files = new HashMap<>();
	private final Map<String, String> mailKeys = new HashMap<>();
	private final Map<Integer, String> tempPush = new HashMap<>(), tempPushPhone = new HashMap<>();
	private final Map<String, List<String>> mails = new HashMap<>(), sms = new HashMap<>(), pushes = new HashMap<>();
	private final Map<String, Operation> operations = new LinkedHashMap<>();
	private final Map<String, String> cards = new HashMap<>();
	private final Map<Integer, String> sectors = new LinkedHashMap<>();
	private final Map<Integer, Place> places = new LinkedHashMap<>();
	private final Map<String, String> emoticons = new LinkedHashMap<>();
	private final Map<String, String[]> intranet = new HashMap<>();
	private final Map<String, String> intranetTokens = new HashMap<>();
	private final List<String> log = new ArrayList<>(), suggestions = new ArrayList<>();
	private final Map<Integer, Integer> typing = new HashMap<>();
	/** The app versions the profile announces: the oldest still served and the latest published ("" = none). */
	private String versionMinima = "", versionActual = "";

	public StubServer()
	{
		emoticons.put("\uD83D\uDE00", "emoticonos/1/1.png");
		emoticons.put("\uD83D\uDE09", "emoticonos/1/3.png");
	}

	/** Starts on 127.0.0.1 and a free port; returns the base URL, e.g. "http://127.0.0.1:40123". */
	public synchronized String start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	/** Not under the lock: stopping waits for the request being handled, which takes the lock. */
	public void stop()
	{
		HttpServer running;
		synchronized (this)
		{
			running = server;
			server = null;
		}
		if (running != null)
			running.stop(0);
	}

	// ---------------------------------------------------------------- seeding and outboxes

	/** Adds a registered user; the server keeps the md5 of the password, as the app sends it. */
	public synchronized int addUser(String nick, String password, String phone, String email)
	{
		User u = new User();
		u.id = nextId++;
		u.nick = nick;
		u.nombre = nick;
		u.pwdHash = md5(password);
		u.telefono = phone;
		u.mail = email;
		users.put(u.id, u);
		return u.id;
	}

	/** A company that the user follows: a contact marked as company, with its subscription groups. */
	public synchronized int addFollowedCompany(int follower, String nombre, String... grupos)
	{
		User c = users.get(addUser(nombre, "", null, null));
		c.empresa = true;
		users.get(follower).contacts.add(c.id);
		for (String nombreGrupo : grupos)
		{
			Group g = new Group();
			g.id = nextId++;
			g.nombre = nombreGrupo;
			g.tipo = 1;
			g.owner = c.id;
			g.members.add(c.id);
			groups.put(g.id, g);
		}
		return c.id;
	}

	public synchronized int addSector(String nombre)
	{
		int id = nextId++;
		sectors.put(id, nombre);
		return id;
	}

	public synchronized int addCompany(String nombre, int sectorId, double lat, double lon)
	{
		Place p = place(nombre, sectorId, lat, lon);
		p.empresaId = p.id;
		return p.id;
	}

	public synchronized int addOffer(int empresaId, String titulo, double precio)
	{
		Place e = places.get(empresaId);
		Place p = place(titulo, e.sectorId, e.lat, e.lon);
		p.offer = true;
		p.empresaId = empresaId;
		p.precio = precio;
		return p.id;
	}

	/** What a place's owner adds to its page: its web address and an image (a company's logo, an offer's picture), drawn by the media server. */
	public synchronized void setPage(int placeId, String web)
	{
		places.get(placeId).web = web;
		places.get(placeId).logoId = nextId++;
	}

	/** A payment request a company sends in a chat message; the id is "companyId-messageId". */
	public synchronized String addOperation(int companyId, int messageId, String importe, String descripcion)
	{
		Operation o = new Operation();
		o.id = companyId + "-" + messageId;
		o.importe = importe;
		o.descripcion = descripcion;
		operations.put(o.id, o);
		return o.id;
	}

	public synchronized void publishVersion(String minima, String actual)
	{
		versionMinima = minima;
		versionActual = actual;
	}

	public synchronized void addIntranetUser(String centro, String usuario, String clave)
	{
		intranet.put(centro + "/" + usuario, new String[] { clave });
	}

	/** A message from one user to others, as another device would send it. */
	public synchronized int sendMessage(int from, int to, String texto) throws Exception
	{
		Message m = message(from, 0, texto, 0, "");
		m.to.add(to);
		pushMessage(m);
		return m.id;
	}

	/** One user typing to another, as their device tells the server (Mensajes/enviarEscribiendo). */
	public synchronized void sendTyping(int from, int to) throws Exception
	{
		typing.put(to, from);
		push(to, 0, new JSONObject().put("mensaje", "__escribiendo").put("usuario_id", from).toString());
	}

	public synchronized List<String> getMails(String mail)
	{
		return new ArrayList<>(mails.getOrDefault(mail, new ArrayList<>()));
	}

	public synchronized List<String> getSms(String phone)
	{
		return new ArrayList<>(sms.getOrDefault(phone, new ArrayList<>()));
	}

	public synchronized List<String> getPushes(String token)
	{
		return new ArrayList<>(pushes.getOrDefault(token, new ArrayList<>()));
	}

	/** The version of the legal terms the user last accepted (0: none). */
	public synchronized int getCondicionesAceptadas(int user)
	{
		return users.get(user).condicionesAceptadas;
	}

	/** The push tokens the user's devices registered (Usuarios/registrarPush). */
	public synchronized Set<String> getPushTokens(int user)
	{
		return new HashSet<>(users.get(user).push);
	}

	public synchronized List<String> getLog()
	{
		return new ArrayList<>(log);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex)
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if (path.endsWith("/json"))
				reply(ex, 200, "application/json; charset=utf-8", geocode(q).toString().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/Core/Imagenes/") || path.startsWith("/resources/img/sectores/"))
			{
				String[] parts = path.split("/");
				String id = (path.startsWith("/Core/") ? parts[3] : parts[parts.length - 1]).replace(".jpg", "");
				byte[] img;
				synchronized (this)
				{
					img = id.matches("\\d+") ? files.get(Integer.parseInt(id)) : null;
				}
				reply(ex, 200, "image/png", img != null ? img : placeholder(id.hashCode()));
			}
			else if (path.startsWith("/pasarela/") || path.startsWith("/pago/") || path.startsWith("/banco/"))
				reply(ex, 200, "text/html; charset=utf-8", gateway(path, q).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/adjuntos/"))
			{
				byte[] f;
				synchronized (this)
				{
					f = files.get(Integer.parseInt(path.substring(10)));
				}
				if (f == null)
					reply(ex, 404, "text/plain", new byte[0]);
				else
					reply(ex, 200, "image/jpg", f);
			}
			else if (q.containsKey("c") && q.containsKey("a"))
			{
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> fileParts = new HashMap<>();
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.startsWith("multipart/form-data"))
					parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), p, fileParts);
				else
					p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
				JSONObject r;
				synchronized (this)
				{
					r = dispatch(q.get("c"), q.get("a"), p, fileParts.get("uploadedfile"));
				}
				reply(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
			}
			else
				reply(ex, 404, "text/plain", new byte[0]);
		}
		catch (Exception e)
		{
			try
			{
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws Exception
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String s) throws Exception
	{
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	/** Lenient: the app's client puts a line break before each delimiter and ends with one. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> fileParts)
	{
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("\r\n--" + java.util.regex.Pattern.quote(boundary)))
		{
			int h = part.indexOf("\r\n\r\n");
			int n = part.indexOf("name=\"");
			if (h < 0 || n < 0 || n > h)
				continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			byte[] value = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, h).contains("filename="))
				fileParts.put(name, value);
			else
				params.put(name, new String(value, StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- dispatch

	private JSONObject dispatch(String c, String a, Map<String, String> p, byte[] file) throws Exception
	{
		String ca = c + "/" + a;
		if (GEO.contains(ca))
		{
			JSONObject inner = geo(ca, p, file);
			if (!inner.has("error"))
				inner.put("error", OK);
			return new JSONObject().put(a, inner);
		}
		JSONObject r = new JSONObject().put("error", OK).put("msg", "");
		User me = users.get(sessions.get(str(p, "sesion")));
		if (me == null && !PUBLIC.contains(ca))
			return r.put("error", SESSION).put("msg", "Sesión no válida");
		Object payload;
		try
		{
			payload = main(ca, p, file, me, r);
		}
		catch (ApiError e)
		{
			return r.put("error", e.code).put("msg", e.getMessage());
		}
		return r.put(ca.equals("Payments/Verify") ? "data" : a.toLowerCase(), nz(payload));
	}

	static class ApiError extends Exception
	{
		final int code;

		ApiError(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	private static final Set<String> GEO = Set.of("Search/searchNearby", "Tokapp/comentarEmpresa", "Tokapp/comentarOferta", "Sectores/getSectores",
			"Empresas/getEmpresaById", "Ofertas/getOfertasByEmpresaId", "Ofertas/getOfertaById", "Comentarios/getComentariosByEmpresaId",
			"Comentarios/getComentariosByOfertaId");

	private static final Set<String> PUBLIC = Set.of("Usuarios/login", "Usuarios/nickOcupado", "Usuarios/mailOcupado", "Usuarios/enviarMailParaConfirmacion",
			"Usuarios/compruebaClaveValidacion", "Usuarios/envioDatosUsuario", "Usuarios/obtenerUsuarioPorTelefonoMail", "Usuarios/getConfirmacionTelefono",
			"Usuarios/getTelefonoConfirmadoSinUsuario", "Usuarios/getPushTemporal", "Usuarios/emularEnvioSMSRecuperarPwd", "Usuarios/enviarMailRecuperarPwd",
			"Usuarios/enviarNuevaPwd", "Usuarios/enviarNuevaPwdNavarra", "Usuarios/getLineaSMS", "Usuarios/getFBAccountKitActivado", "Paises/getPaises",
			"Emoticonos/getEmoticonos", "Hash/getChanges", "Sugerencias/enviarSugerencia", "Intranet/buscarCentros", "Intranet/verificarIntranet",
			"Intranet/getUrlComprobarDatos", "Log/log");

	private Object main(String ca, Map<String, String> p, byte[] file, User me, JSONObject r) throws Exception
	{
		switch (ca)
		{
		// ---- users
		case "Usuarios/login":
		{
			User u = findUser(p.get("usuario"));
			if (u == null || !u.pwdHash.equals(p.get("pwd")))
				throw new ApiError(CREDENTIALS, "Usuario o contraseña incorrectos");
			return profile(u).put("sesion", newSession(u));
		}
		case "Usuarios/sincronizarPerfil":
			return profile(me);
		case "Usuarios/actualizaPerfil":
			me.nombre = p.getOrDefault("nombre", me.nombre);
			me.estado = p.getOrDefault("estado", me.estado);
			me.pais = p.getOrDefault("pais", me.pais);
			me.codigoArea = p.getOrDefault("codigoArea", me.codigoArea);
			me.idPublico = !"0".equals(p.get("idPublico"));
			me.descubrir = !"0".equals(p.get("descubrir"));
			me.avisosEmailEmpresa = !"0".equals(p.get("avisosEmailEmpresa"));
			me.avisosEmailPersonal = !"0".equals(p.get("avisosEmailPersonal"));
			me.condicionesAceptadas = num(p, "condicionesAceptadas");
			return null;
		case "Usuarios/nickOcupado":
			return findUser(p.get("nick")) != null;
		case "Usuarios/mailOcupado":
			return findUser(p.get("mail")) != null;
		case "Usuarios/enviarMailParaConfirmacion":
		{
			String key = code();
			mailKeys.put(p.get("mail"), key);
			outbox(mails, p.get("mail"), "Clave de confirmación: " + key);
			return key;
		}
		case "Usuarios/compruebaClaveValidacion":
			if (!str(p, "clave").equals(mailKeys.get(p.get("mail"))))
				throw new ApiError(BAD_CODE, "Clave incorrecta");
			return true;
		case "Usuarios/borraClaveValidacionMail":
			mailKeys.remove(me.mail);
			return null;
		case "Usuarios/envioDatosUsuario":
		{
			String nick = str(p, "nick");
			if (!nick.matches("[A-Za-z0-9_.\\-]{3,}"))
				throw new ApiError(BAD_NICK, "Nick incorrecto");
			if (findUser(nick) != null)
				throw new ApiError(NICK_TAKEN, "Nick ocupado");
			if (str(p, "nombre").trim().isEmpty())
				throw new ApiError(BAD_NAME, "Nombre incorrecto");
			User u = users.get(addUser(nick, "", null, null));
			u.pwdHash = p.get("pwd");
			u.nombre = p.get("nombre");
			return new JSONObject().put("id", u.id).put("sesion", newSession(u));
		}
		case "Usuarios/enviarDatosUser":
			me.nombre = (str(p, "nombre") + " " + str(p, "apellidos")).trim();
			if (!str(p, "mail").isEmpty())
				me.mail = p.get("mail");
			return null;
		case "Usuarios/eliminarCuenta":
			users.remove(me.id);
			sessions.values().removeIf(id -> id == me.id);
			return null;
		case "Usuarios/validarTelefono":
		{
			User other = findUser(p.get("telefono"));
			if (other != null && other != me)
				throw new ApiError(GENERAL, "Teléfono en uso");
			me.telefono = p.get("telefono");
			return null;
		}
		case "Usuarios/confirmarMail":
			me.mail = p.get("mail");
			return null;
		case "Usuarios/obtenerUsuarioPorTelefonoMail":
		{
			User u = findUser(p.get("dato"));
			if (u == null || u.nick.equals(p.get("dato")))
				throw new ApiError(NOT_FOUND, "No encontrado");
			return profile(u);
		}
		case "Usuarios/getConfirmacionTelefono":
		case "Usuarios/getTelefonoConfirmadoSinUsuario":
			return tempPushPhone.get(Integer.parseInt(p.getOrDefault("idPush", p.getOrDefault("id", "0"))));
		case "Usuarios/getPushTemporal":
		{
			int id = nextId++;
			tempPush.put(id, p.get("push"));
			return id;
		}
		case "Usuarios/emularEnvioSMSRecuperarPwd":
			receiveSms(p.get("telefono"), str(p, "texto"));
			return null;
		case "Usuarios/enviarMailRecuperarPwd":
		{
			User u = findUser(p.get("mail"));
			if (u == null || !p.get("mail").equals(u.mail))
				throw new ApiError(NOT_FOUND, "Correo no registrado");
			u.recoveryKey = code();
			outbox(mails, u.mail, "Clave de recuperación: " + u.recoveryKey);
			return new JSONObject().put("id", u.id).put("clave", u.recoveryKey).put("nick", u.nick);
		}
		case "Usuarios/enviarNuevaPwd":
		case "Usuarios/enviarNuevaPwdNavarra":
		{
			User u = users.get(num(p, "id"));
			if (u == null || u.recoveryKey == null || !u.recoveryKey.equals(p.get("clave")))
				throw new ApiError(BAD_CODE, "Clave de recuperación incorrecta");
			u.pwdHash = p.get("pwd");
			u.recoveryKey = null;
			return null;
		}
		case "Usuarios/registrarPush":
			me.push.add(p.get("push"));
			return null;
		case "Usuarios/desregistrarPush":
			me.push.remove(p.get("push"));
			return null;
		case "Usuarios/getLineaSMS":
		{
			// A country asks for the line its SMS go to; a phone number asks for a code sent to it by SMS.
			String pais = str(p, "pais");
			if (!pais.matches("\\+?[0-9 ]{6,}"))
				return LINEA_SMS;
			String key = code();
			outbox(sms, pais, key);
			return key;
		}
		case "Usuarios/getFBAccountKitActivado":
			return false;
		// ---- contacts and groups
		case "Contactos/GetContactos":
		case "Grupos/getGrupos":
		{
			JSONArray list = new JSONArray();
			for (int id : ids(p.get("ids")))
				if (ca.startsWith("Grupos") ? groups.containsKey(id) : users.containsKey(id))
					list.put(ca.startsWith("Grupos") ? group(groups.get(id), me) : contact(users.get(id), me));
			return list;
		}
		case "Contactos/BuscarContacto":
		{
			User u = null;
			for (String k : new String[] { "username", "telefono", "mail" })
				if (u == null && !p.getOrDefault(k, "").isEmpty())
					u = findUser(p.get(k));
			if (u == null || !u.idPublico && u.nick.equals(p.get("username")))
				return null;
			if (u != me)
				me.contacts.add(u.id);
			return contact(u, me);
		}
		case "Contactos/getContactosRegistrados":
		{
			JSONArray list = new JSONArray();
			for (String k : (str(p, "telefonos") + "," + str(p, "mails")).split(","))
			{
				User u = k.isEmpty() ? null : findUser(k);
				if (u != null && u != me && u.descubrir && !u.nick.equals(k) && me.contacts.add(u.id))
					list.put(contact(u, me));
			}
			return list;
		}
		case "Contactos/sincronizarContactos":
		{
			JSONArray list = new JSONArray();
			for (int id : me.contacts)
				if (users.containsKey(id))
					list.put(contact(users.get(id), me));
			for (Group g : groups.values())
				if (g.members.contains(me.id))
					list.put(group(g, me));
			return list;
		}
		case "Contactos/eliminarContacto":
			if ("0".equals(p.get("tipo")))
				me.contacts.remove(num(p, "id"));
			else
				leave(me, groups.get(num(p, "id")));
			return null;
		case "Contactos/bloquearContacto":
			if ("1".equals(p.get("bloquear")))
				me.blocked.add(num(p, "id"));
			else
				me.blocked.remove(num(p, "id"));
			return null;
		case "Grupos/guardarSuscripciones":
			me.subsPush.clear();
			me.subsNoPush.clear();
			for (String s : str(p, "gru").split(","))
				if (!s.isEmpty())
					me.subsPush.add(s);
			for (String s : str(p, "sus").split(","))
				if (!s.isEmpty())
					me.subsNoPush.add(s);
			return null;
		case "Grupos/actualizarGrupo":
		{
			Group g = groups.get(num(p, "id"));
			if (g == null)
			{
				g = new Group();
				g.id = nextId++;
				g.owner = me.id;
				g.tipo = Integer.parseInt(p.getOrDefault("tipo", "2"));
				g.members.add(me.id);
				groups.put(g.id, g);
			}
			else if (g.owner != me.id)
				throw new ApiError(GENERAL, "Solo el propietario modifica el grupo");
			g.nombre = p.getOrDefault("nombre", g.nombre);
			List<Integer> wanted = ids(p.get("integrantes"));
			wanted.add(me.id);
			for (int id : new ArrayList<>(g.members))
				if (!wanted.contains(id))
					leave(users.get(id), g);
			for (int id : wanted)
				if (!g.members.contains(id) && users.containsKey(id))
				{
					g.members.add(id);
					groupEvent(g, 1, users.get(id));
				}
			return group(g, me);
		}
		case "Grupos/abandonarGrupo":
			leave(me, groups.get(num(p, "id")));
			return null;
		case "Grupos/silenciarGrupo":
		{
			long[] hours = { 0, 1, 8, 24L * 365 * 100 };
			long until = num(p, "tipo") == 0 ? 0 : System.currentTimeMillis() + hours[num(p, "tipo")] * 3600000L;
			me.silenced.put(num(p, "id"), until);
			return until;
		}
		case "Grupos/getGruposContacto":
		{
			JSONArray list = new JSONArray();
			int other = num(p, "id");
			// A company's subscription groups, ticked as the user saved them; else the user's own groups.
			for (Group g : groups.values())
				if (g.owner == me.id || g.owner == other && users.get(other).empresa)
					list.put(new JSONObject().put("id", g.id).put("nombre", g.nombre).put("difusion", g.tipo == 1 ? 1 : 0)
							.put("integrante", (g.owner == me.id ? g.members.contains(other) : me.subsPush.contains("" + g.id)) ? 1 : 0));
			return list;
		}
		case "Grupos/asignarFoto":
		{
			int id = num(p, "id");
			String foto = file == null ? null : Base64.getEncoder().encodeToString(file);
			if (groups.containsKey(id))
				groups.get(id).foto = foto;
			else
				me.foto = foto;
			return null;
		}
		// ---- messages
		case "Mensajes/getNuevosMensajesChat":
		{
			int c = num(p, "idContacto"), g = num(p, "idGrupo");
			JSONArray list = new JSONArray();
			// Messages handed out count as received by the caller, as the app confirms none on this path.
			for (Message m : messages.values())
				if (m.to.contains(me.id) && !m.received.contains(me.id) && !me.blocked.contains(m.from)
						&& (c == 0 && g == 0 || g != 0 && m.group == g || c != 0 && m.group == 0 && m.from == c))
				{
					list.put(json(m, me));
					m.received.add(me.id);
					push(m.from, 2, "" + m.id);
				}
			// "Is typing" goes out once, as the "__escribiendo" message the app's sync reads.
			if (typing.containsKey(me.id))
				list.put(new JSONObject().put("id", 0).put("usuario_id", typing.remove(me.id)).put("grupo_id", 0).put("momento", now()).put("mensaje", "__escribiendo"));
			return list;
		}
		case "Mensajes/enviarMensaje":
		{
			int g = num(p, "grupo");
			Message m = message(me.id, g, str(p, "mensaje"), num(p, "tipo_adjunto"), str(p, "ubicacion"));
			if (g != 0 && groups.containsKey(g))
				m.to.addAll(groups.get(g).members);
			else
				m.to.addAll(ids(p.get("destinos")));
			m.to.remove((Integer) me.id);
			m.to.removeIf(id -> users.containsKey(id) && users.get(id).blocked.contains(me.id));
			if (file != null)
			{
				files.put(m.id, file);
				m.url = base + "/adjuntos/" + m.id;
				// A video's thumbnail is a picture: this stand-in draws no frames, so it sends a plain one.
				m.miniatura = Base64.getEncoder().encodeToString(m.tipo == 3 ? placeholder(m.id) : file);
				// An image that asks for an answer keeps its question ({"ubicacion","responder"}).
				if (m.tipo != 21)
					m.ubicacion = m.url;
			}
			pushMessage(m);
			return new JSONObject().put("id", m.id).put("momento", m.momento);
		}
		case "Mensajes/enviarEscribiendo":
			sendTyping(me.id, num(p, "destino"));
			return null;
		case "Mensajes/enviarRespuesta":
		{
			Message original = messages.get(num(p, "idMensaje"));
			if (original == null)
				throw new ApiError(NOT_FOUND, "Mensaje no encontrado");
			Message m = message(me.id, 0, str(p, "comentario"), 22, "" + original.id);
			m.to.add(original.from);
			return null;
		}
		case "Mensajes/marcarMensajesRecibidos":
		case "Mensajes/marcarMensajesLeidos":
			for (int id : ids(p.get("ids")))
				if (messages.containsKey(id) && messages.get(id).to.contains(me.id))
				{
					(ca.endsWith("Leidos") ? messages.get(id).read : messages.get(id).received).add(me.id);
					if (!ca.endsWith("Leidos"))
						push(messages.get(id).from, 2, "" + id);
				}
			return null;
		case "Mensajes/comprobarSinEntregar":
		{
			JSONArray list = new JSONArray();
			for (int id : ids(p.get("ids")))
			{
				Message m = messages.get(id);
				if (m != null && m.from == me.id && m.received.containsAll(m.to))
					list.put(id);
			}
			return list;
		}
		// ---- catalogues and others
		case "Hash/getChanges":
		{
			JSONArray e = pairs(emoticons, "nombre", "imagen"), s = pairs(sectors, "id", "nombre");
			String he = md5(e.toString()), hs = md5(s.toString());
			return new JSONObject().put("emoticonos", e).put("sectores", s).put("emoticonosHash", he).put("sectoresHash", hs).put("globalHash", md5(he + hs));
		}
		case "Log/log":
			log.add(p.get("mensaje") + "\n" + p.get("traza"));
			return null;
		case "Paises/getPaises":
			return new JSONArray().put(country("España", "es", "0034", 0)).put(country("México", "mx", "0052", 1)).put(country("Portugal", "pt", "00351", 0));
		case "Emoticonos/getEmoticonos":
			return pairs(emoticons, "nombre", "imagen");
		case "Sugerencias/enviarSugerencia":
			suggestions.add(p.get("asunto") + ": " + p.get("texto"));
			return null;
		case "Ubicaciones/enviarPuntuacionUbicacion":
		{
			Place pl = places.get(num(p, "id"));
			if (pl == null)
				throw new ApiError(NOT_FOUND, "Ubicación no encontrada");
			pl.ratings.put(me.id, Float.parseFloat(p.get("puntos")));
			return score(pl);
		}
		// ---- school intranet
		case "Intranet/buscarCentros":
		{
			Set<String> centros = new java.util.TreeSet<>();
			for (String k : intranet.keySet())
				if (k.substring(0, k.indexOf('/')).toLowerCase().contains(str(p, "texto").toLowerCase()))
					centros.add(k.substring(0, k.indexOf('/')));
			return pairs(centros.stream().collect(java.util.stream.Collectors.toMap(k -> k, k -> k)), "id", "nombre");
		}
		case "Intranet/verificarIntranet":
		{
			// The login screen sends no centre of its own ("school"): then the user's centre is looked up.
			String usuario = str(p, "usuario"), key = p.get("centro") + "/" + usuario;
			for (String k : intranet.keySet())
				if (!intranet.containsKey(key) && k.endsWith("/" + usuario) && intranet.get(k)[0].equals(p.get("clave")))
					key = k;
			String[] cred = intranet.get(key);
			if (cred == null || !cred[0].equals(p.get("clave")))
				throw new ApiError(CREDENTIALS, "Credenciales de intranet incorrectas");
			String token = UUID.randomUUID().toString();
			intranetTokens.put(token, key);
			// [0] intranet token, [1] centre, [7] the messaging account to log in with ("" = none yet: the app registers "<usuario>.up").
			User cuenta = findUser(usuario + ".up");
			return new JSONArray().put(token).put(key.substring(0, key.length() - usuario.length() - 1)).put("").put("").put("").put("").put("")
					.put(cuenta == null ? "" : cuenta.nick);
		}
		case "Intranet/comprobarCredencialesIntranet":
			return (p.get("centro") + "/" + p.get("usuario")).equals(intranetTokens.get(p.get("token"))) ? "ok" : "";
		case "Intranet/obtenerUrlWebCentroIntranet":
			if (intranetTokens.get(str(p, "token")) == null)
				throw new ApiError(CREDENTIALS, "Token no válido");
			return new JSONObject().put("urlweb", base + "/centros/" + p.get("centro"));
		case "Intranet/getUrlComprobarDatos":
			return base + "/colegios?usuario=#usuarioid#&lat=#lat#&lng=#lng#";
		// ---- payments
		case "Payments/getCardToken":
		{
			String number = str(p, "number").replaceAll("\\D", "");
			if (number.length() < 12)
				throw new ApiError(GENERAL, "Tarjeta no válida");
			return card(number);
		}
		case "Payments/getPaymentsByUser":
		{
			JSONArray list = new JSONArray();
			int i = 0;
			for (Operation o : operations.values())
				if (o.payer == me.id)
				{
					String card = cards.get(o.token);
					list.put(new JSONObject().put("id", ++i).put("fecha", now()).put("descripcion", o.descripcion).put("importe", Double.parseDouble(o.importe.replace(',', '.')))
							.put("tarjeta", card == null ? "" : card.substring(card.length() - 4)).put("estado", o.estado).put("token", o.token).put("metodoPago", "tarjeta"));
				}
			return list;
		}
		case "Payments/tokenizedPayment":
		case "Payments/updateOperation":
		{
			Operation o = operation(p.get("operation"));
			boolean ok = cards.containsKey(p.get("token")) && (!p.containsKey("amount") || o.importe.equals(p.get("amount")));
			o.estado = ok ? PAID : REJECTED;
			o.token = p.get("token");
			o.payer = me.id;
			return o.estado;
		}
		case "Payments/getOperation":
		{
			Operation o = operation(p.get("operation"));
			return new JSONObject().put("estado", o.estado).put("importe", o.importe).put("descripcion", o.descripcion).put("urlPago", base + "/pago/" + o.id);
		}
		case "Payments/requestPaymentUrl":
		{
			Operation o = operation(p.get("operation"));
			o.token = p.get("token");
			o.payer = me.id;
			return base + "/pasarela/" + o.id;
		}
		case "Payments/verificarEstadoPago":
			return operation(p.get("operation")).estado;
		case "Payments/Verify":
		{
			Operation o = operation(p.get("operation"));
			if (o.estado != PAID)
				throw new ApiError(GENERAL, "Operación no pagada");
			o.payer = me.id;
			return new JSONObject().put("token", o.token).put("gatewayUserId", "gw-" + me.id);
		}
		default:
			throw new ApiError(GENERAL, "Acción desconocida: " + ca);
		}
	}

	// ---------------------------------------------------------------- directory (places)

	private JSONObject geo(String ca, Map<String, String> p, byte[] file) throws Exception
	{
		JSONObject r = new JSONObject();
		switch (ca)
		{
		case "Search/searchNearby":
		{
			double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
			double dist = Double.parseDouble(p.getOrDefault("distance", "0"));
			String text = str(p, "text").toLowerCase();
			List<Place> found = new ArrayList<>();
			for (Place pl : places.values())
				if ((text.isEmpty() ? meters(lat, lon, pl.lat, pl.lon) <= dist : pl.nombre.toLowerCase().contains(text))
						&& (!p.containsKey("sector") || pl.sectorId == num(p, "sector")))
					found.add(pl);
			int page = num(p, "page");
			JSONArray ofertas = new JSONArray(), empresas = new JSONArray(), pos = new JSONArray();
			for (Place pl : found.subList(Math.min(found.size(), page * 20), Math.min(found.size(), page * 20 + 20)))
			{
				pos.put(new JSONObject().put("id", pl.id).put("latitude", pl.lat).put("longitude", pl.lon));
				if (pl.offer)
					ofertas.put(new JSONObject().put("id", pl.id).put("titulo", pl.nombre).put("descripcion", pl.descripcion).put("empresa_id", pl.empresaId)
							.put("sector_id", pl.sectorId).put("score", score(pl)).put("geo_id", pl.id));
				else
					empresas.put(new JSONObject().put("id", pl.id).put("nombre", pl.nombre).put("shortDescription", pl.descripcion).put("sector_id", pl.sectorId)
							.put("hasOfertas", hasOffers(pl) ? 1 : 0).put("score", score(pl)).put("geo_id", pl.id));
			}
			return r.put("ofertas", ofertas).put("empresas", empresas).put("posiciones", pos);
		}
		case "Tokapp/comentarEmpresa":
		case "Tokapp/comentarOferta":
		{
			Place pl = places.get(Integer.parseInt(p.getOrDefault(ca.endsWith("Empresa") ? "idEmpresa" : "idOferta", "0")));
			User u = users.get(num(p, "idUsuario"));
			if (pl == null || u == null)
				return r.put("error", NOT_FOUND);
			JSONObject cm = new JSONObject().put("texto", str(p, "textoComentario")).put("user", new JSONObject().put("nombreApellidos", u.nombre));
			if (file != null)
			{
				int img = nextId++;
				files.put(img, file);
				cm.put("imagen_id", img);
			}
			pl.comments.add(cm);
			return r;
		}
		case "Sectores/getSectores":
			return r.put("sectores", pairs(sectors, "id", "nombre"));
		case "Empresas/getEmpresaById":
		{
			Place pl = places.get(num(p, "empresaId"));
			if (pl == null)
				return r.put("error", NOT_FOUND);
			JSONObject e = new JSONObject().put("id", pl.id).put("nombre", pl.nombre);
			for (String k : new String[] { "telefono", "direccionNegocio", "codigoPostalNegocio", "ciudadNegocio", "telefonoMovil", "telefonoFax", "paginaWeb", "paginaWeb2", "slogan" })
				e.put(k, "");
			return r.put("empresa", e.put("paginaWeb", pl.web).putOpt("logo_id", pl.logoId == 0 ? null : pl.logoId).put("shortDescription", pl.descripcion)
					.put("sector_id", pl.sectorId).put("permitir_comentario", 1)
					.put("imagenes", new JSONArray()).put("calidad", 0).put("puntuacion", score(pl)).put("geolocalizacion", position(pl)));
		}
		case "Ofertas/getOfertasByEmpresaId":
		{
			JSONArray list = new JSONArray();
			for (Place pl : places.values())
				if (pl.offer && pl.empresaId == num(p, "empresaId"))
					list.put(offer(pl).put("latitude", pl.lat).put("longitude", pl.lon));
			return r.put("ofertas", list);
		}
		case "Ofertas/getOfertaById":
		{
			Place pl = places.get(num(p, "ofertaId"));
			if (pl == null || !pl.offer)
				return r.put("error", NOT_FOUND);
			return r.put("oferta", offer(pl).put("precio_descuento", pl.precio).put("imagenes", new JSONArray()).put("geolocalizacion", position(pl)));
		}
		default:
		{
			Place pl = places.get(Integer.parseInt(p.getOrDefault(ca.endsWith("EmpresaId") ? "empresaId" : "ofertaId", "0")));
			return r.put("comentarios", new JSONArray(pl == null ? new ArrayList<>() : pl.comments));
		}
		}
	}

	private Place place(String nombre, int sectorId, double lat, double lon)
	{
		Place p = new Place();
		p.id = nextId++;
		p.nombre = nombre;
		p.sectorId = sectorId;
		p.lat = lat;
		p.lon = lon;
		places.put(p.id, p);
		return p;
	}

	private JSONObject offer(Place pl) throws Exception
	{
		return new JSONObject().put("id", pl.id).put("empresa_id", pl.empresaId).put("titulo", pl.nombre).put("descripcion", pl.descripcion).put("fecha_fin", "")
				.put("direccion", places.get(pl.empresaId).nombre).put("telefono", "").put("email", "").put("permitir_comentario", 1).put("puntuacion", score(pl))
				.putOpt("imagen_id", pl.logoId == 0 ? null : pl.logoId);
	}

	private static JSONArray position(Place pl) throws Exception
	{
		return new JSONArray().put(new JSONObject().put("latitude", pl.lat).put("longitude", pl.lon));
	}

	private boolean hasOffers(Place company)
	{
		for (Place pl : places.values())
			if (pl.offer && pl.empresaId == company.id)
				return true;
		return false;
	}

	private static int score(Place pl)
	{
		double sum = 0;
		for (float f : pl.ratings.values())
			sum += f;
		// Ratings come as 0-5 stars; the score is out of 10, as the app shows it halved.
		return pl.ratings.isEmpty() ? 0 : (int) Math.round(sum / pl.ratings.size() * 2);
	}

	private static double meters(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Geocoding from the places the server knows: nearest place for latlng, name match for address. */
	private synchronized JSONObject geocode(Map<String, String> q) throws Exception
	{
		JSONArray results = new JSONArray();
		Place best = null;
		if (q.containsKey("latlng"))
		{
			String[] ll = q.get("latlng").split(",");
			double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
			for (Place pl : places.values())
				if (!pl.offer && (best == null || meters(lat, lon, pl.lat, pl.lon) < meters(lat, lon, best.lat, best.lon)))
					best = pl;
			// A reverse lookup answers with one result holding only formatted_address, which is
			// the name of the nearest company place. A real geocoding reply would also carry
			// geometry and address components.
			if (best != null)
				results.put(new JSONObject().put("formatted_address", best.nombre));
		}
		else
		{
			String address = q.getOrDefault("address", "").toLowerCase();
			for (Place pl : places.values())
				if (best == null && !address.isEmpty() && pl.nombre.toLowerCase().contains(address))
					best = pl;
			// A forward lookup answers with one result holding only geometry.location, taken from
			// the first place in insertion order whose name contains the text. It has no
			// formatted_address, unlike a real geocoding reply.
			if (best != null)
				results.put(new JSONObject().put("geometry", new JSONObject().put("location", new JSONObject().put("lat", best.lat).put("lng", best.lon))));
		}
		// Unlike the geocoding web service whose /json?latlng=|address= form this answers, the
		// reply has no status field and reads no query parameter but those two. It never gives
		// more than one result, and a miss is just an empty results array.
		return new JSONObject().put("results", results);
	}

	/**
	 * The gateway's page for an operation: its "pay" link goes to the bank's OK URL of the profile, or
	 * to the failure URL when the card is unknown (a new card's page has none unless a test types
	 * one); following it marks the operation paid or rejected.
	 */
	private synchronized String gateway(String path, Map<String, String> q) throws Exception
	{
		boolean pasarela = !path.startsWith("/banco/");
		Operation o = operations.get(pasarela ? path.substring(path.lastIndexOf('/') + 1) : q.get("operacion"));
		if (o == null)
			return "<html><body>Operación no encontrada</body></html>";
		if (pasarela)
			return "<html><body><p>" + o.descripcion + ": " + o.importe + "</p><a id=\"pay\" href=\"" + base
					+ (cards.containsKey(o.token) ? "/banco/ok" : "/banco/fallo") + "?operacion=" + java.net.URLEncoder.encode(o.id, "UTF-8")
					+ "\">Pagar</a></body></html>";
		o.estado = path.startsWith("/banco/ok") ? PAID : REJECTED;
		return "<html><body>" + (o.estado == PAID ? "Pago realizado" : "Pago rechazado") + "</body></html>";
	}

	/** Tests only: the card a user types on the new-card page of an operation, which then pays. */
	public synchronized void typeCard(String operation, String number)
	{
		operations.get(operation).token = card(number);
	}

	// ---------------------------------------------------------------- helpers

	/** Keeps a card; its token ends in the card's last four digits, which the app shows. */
	private String card(String number)
	{
		String token = "tok_" + UUID.randomUUID() + number.substring(number.length() - 4);
		cards.put(token, number);
		return token;
	}

	private User findUser(String key)
	{
		if (key == null || key.isEmpty())
			return null;
		for (User u : users.values())
			if (key.equalsIgnoreCase(u.nick) || key.equalsIgnoreCase(u.mail) || samePhone(key, u.telefono))
				return u;
		return null;
	}

	private static boolean samePhone(String a, String b)
	{
		if (b == null || !a.matches("[+0-9 ().-]+"))
			return false;
		String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
		// Two numbers in international form are the same only in full (country code included).
		if (a.startsWith("+") && b.startsWith("+"))
			return x.equals(y);
		if (x.length() < 9 || y.length() < 9)
			return false;
		return x.substring(x.length() - 9).equals(y.substring(y.length() - 9));
	}

	private String newSession(User u)
	{
		String token = UUID.randomUUID().toString();
		sessions.put(token, u.id);
		return token;
	}

	private String code()
	{
		return String.format("%04d", random.nextInt(10000));
	}

	private static void outbox(Map<String, List<String>> box, String to, String text)
	{
		box.computeIfAbsent(to, k -> new ArrayList<>()).add(text);
	}

	/** An SMS reaching the server's line: "[V;id]" confirms a phone, "[P;id]" starts a password recovery. */
	private void receiveSms(String from, String text)
	{
		outbox(sms, LINEA_SMS, from + ": " + text);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([VP]);(\\d+)]").matcher(text);
		if (!m.find() || !tempPush.containsKey(Integer.parseInt(m.group(2))))
			return;
		int id = Integer.parseInt(m.group(2));
		tempPushPhone.put(id, from);
		User u = findUser(from);
		if (m.group(1).equals("P") && u != null)
		{
			// authorised by its phone: the new password needs no key (the app sends an empty one)
			u.recoveryKey = "";
			push(tempPush.get(id), 1, u.id + "," + u.nick);
		}
	}

	/** A push to a device's token through the push service (stubs/pushservice/PushService), kept in the outbox too. */
	private void push(String token, int tipo, String mensaje)
	{
		outbox(pushes, token, mensaje);
		Map<String, String> data = new HashMap<>();
		data.put("tipo", "" + tipo);
		data.put("mensaje", mensaje);
		pushservice.PushService.send(token, data);
	}

	/** A push to each device the user registered. */
	private void push(int user, int tipo, String mensaje)
	{
		if (users.containsKey(user))
			for (String token : users.get(user).push)
				push(token, tipo, mensaje);
	}

	/** A new message's push to each of its recipients, carrying the message as the sync gives it. */
	private void pushMessage(Message m) throws Exception
	{
		for (int to : m.to)
			if (users.containsKey(to))
				push(to, 0, new JSONObject().put("mensaje", m.texto).put("usuario_id", m.from).put("grupo_id", m.group).put("destino_id", to)
						.put("mensajeJson", json(m, users.get(to))).toString());
	}

	private static int num(Map<String, String> p, String k)
	{
		return str(p, k).matches("-?\\d+") ? Integer.parseInt(p.get(k)) : 0;
	}

	private static String str(Map<String, String> p, String k)
	{
		return p.getOrDefault(k, "");
	}

	private static Object nz(Object o)
	{
		return o == null ? JSONObject.NULL : o;
	}

	private static JSONArray pairs(Map<?, ?> map, String key, String value) throws Exception
	{
		JSONArray list = new JSONArray();
		for (Map.Entry<?, ?> e : map.entrySet())
			list.put(new JSONObject().put(key, e.getKey()).put(value, e.getValue()));
		return list;
	}

	private static List<Integer> ids(String csv)
	{
		List<Integer> list = new ArrayList<>();
		for (String s : (csv == null ? "" : csv).split(","))
			if (s.trim().matches("\\d+"))
				list.add(Integer.parseInt(s.trim()));
		return list;
	}

	private static String now()
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date());
	}

	private Message message(int from, int group, String texto, int tipo, String ubicacion)
	{
		Message m = new Message();
		m.id = nextId++;
		m.from = from;
		m.group = group;
		m.texto = texto;
		m.tipo = tipo;
		m.ubicacion = ubicacion;
		m.momento = now();
		messages.put(m.id, m);
		return m;
	}

	private void groupEvent(Group g, int accion, User who) throws Exception
	{
		String hecho = who.nombre + (accion == 1 ? " se ha unido al grupo" : " ha salido del grupo");
		Message m = message(who.id, g.id, new JSONObject().put("accion", accion).put("mensaje", hecho).put("id", who.id).toString(), 0, "");
		m.evento = 1;
		m.to.addAll(g.members);
	}

	private void leave(User u, Group g) throws Exception
	{
		if (u == null || g == null || !g.members.remove((Integer) u.id))
			return;
		groupEvent(g, 2, u);
		if (g.owner == u.id && !g.members.isEmpty())
			g.owner = g.members.get(0);
	}

	private Operation operation(String id) throws ApiError
	{
		Operation o = operations.get(id);
		if (o == null)
			throw new ApiError(NOT_FOUND, "Operación no encontrada");
		return o;
	}

	private static JSONObject country(String nombre, String sufijo, String codigo, int areaCode) throws Exception
	{
		return new JSONObject().put("nombre", nombre).put("sufijo", sufijo).put("codigo", codigo).put("pedirCodigoArea", areaCode);
	}

	private JSONObject profile(User u) throws Exception
	{
		return new JSONObject().put("urlRespuestaBancoOk", base + "/banco/ok").put("urlRespuestaBancoFallo", base + "/banco/fallo").put("id", u.id).put("nick", u.nick).put("nombre", u.nombre).put("estado", u.estado).put("telefono", nz(u.telefono))
				.put("mail", nz(u.mail)).put("pais", u.pais).put("codigoArea", u.codigoArea).put("idPublico", u.idPublico ? 1 : 0)
				.put("descubrir", u.descubrir ? 1 : 0).put("validado", u.telefono != null || u.mail != null ? 1 : 0)
				.put("avisosEmailEmpresa", u.avisosEmailEmpresa ? 1 : 0).put("avisosEmailPersonal", u.avisosEmailPersonal ? 1 : 0)
				.put("versionCondiciones", VERSION_CONDICIONES).put("ultimasCondiciones", VERSION_CONDICIONES).put("condicionesLegales", CONDICIONES)
				.put("versionMinima", versionMinima).put("versionActual", versionActual);
	}

	private static JSONObject contact(User u, User me) throws Exception
	{
		JSONObject c = new JSONObject().put("id", u.id).put("nombre", u.nombre).put("nick", u.nick).put("estado", u.estado)
				.put("telefono", nz(u.telefono)).put("mail", nz(u.mail))
				.put("bloqueado", me != null && me.blocked.contains(u.id) ? 1 : 0).put("foto", nz(u.foto)).put("empresa", u.empresa ? 1 : 0);
		return c.put("hash", md5(c.toString()));
	}

	/** A group as its member me reads it: propietario 1 when me made it. */
	private JSONObject group(Group g, User me) throws Exception
	{
		JSONArray members = new JSONArray();
		for (int id : g.members)
			if (users.containsKey(id))
				members.put(new JSONObject().put("id", id).put("nombre", users.get(id).nombre));
		return new JSONObject().put("id", g.id).put("nombre", g.nombre).put("tipo", g.tipo).put("propietario", g.owner == me.id ? 1 : 0).put("integrantes", members)
				.put("foto", nz(g.foto));
	}

	private JSONObject json(Message m, User me) throws Exception
	{
		User from = users.get(m.from);
		return new JSONObject().put("id", m.id).put("usuario_id", m.from).put("grupo_id", m.group)
				.put("nombre_remitente", from == null ? "" : from.nombre).put("momento", m.momento).put("mensaje", m.texto).put("tipo_adjunto", m.tipo)
				.put("url_adjunto", m.url).put("ubicacion", m.ubicacion).put("miniatura", m.miniatura).put("evento", m.evento)
				.put("entregado", m.received.contains(me.id) ? 1 : 0).put("leido", m.read.contains(me.id) ? 1 : 0);
	}

	static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A small PNG in one colour taken from the id, so different ids give different images. */
	private static byte[] placeholder(int seed) throws Exception
	{
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, seed & 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

/*
 * Fetches places, offers, companies, sectors and comments from the app's backend, and turns
 * coordinates and addresses into each other through the Google Maps geocoding API, mapping the
 * JSON replies onto the domain models. Every backend command goes through ejecutarPeticion, which
 * refuses to run offline, and ejecutarPost, which posts the form to a URL built from a two-part
 * command and returns the reply's sub-object named after the action. Public methods either return
 * the parsed result directly or parse it on a background thread or AsyncTask and hand it to an
 * IAction callback. The nearby search is the only shared state: a static reference to its running
 * task lets a new search or detenerBusqueda cancel it. That task streams results one at a time and
 * closes with a null. Image loading keeps downloads in temporary external storage and downsamples
 * large bitmaps before decoding.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Implementacion;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ComentarioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Contrato.IGeoWebService;
import com.QuariMex.Layers.FisicoLayer.WebService.Core.Client;
import com.QuariMex.Layers.FisicoLayer.WebService.Exception.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IGeoWebService. Most parse failures are logged through Services.logger() and end in
 * an empty, partly filled or null result rather than an exception; getUbicacionesCercanas is the
 * exception, since it rethrows.
 */
public class GeoWebService implements IGeoWebService {

	/**
	 * Static, so it is shared by all instances: launching a search through any instance cancels
	 * the one started through another. onPostExecute clears it. A cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so after a cancel the field keeps pointing at the dead
	 * task until the next launch replaces it.
	 */
	private static AsyncTask<Void, UbicacionModel, Void> _getUbicacionesCercanasTask = null;
	/**
	 * Compared with the running count of every item received, not only the published ones.
	 */
	private static final int _MAX_RESULTADOS = 150;

	/**
	 * Page size the server is expected to fill; a page shorter than this is treated as the last
	 * one.
	 */
	private static final int _MAX_PAGINA = 20;
	/**
	 * Each command pair is {controller, action}. ejecutarPost sends them as the c= and a= query
	 * values, and the action name also selects the sub-object returned from the reply.
	 */
	private static final String[] _CMD_GET_NEARBY = { "Search", "searchNearby" };
	private static final String[] _CMD_SET_COMENTARIO_EMPRESA = { "Tokapp", "comentarEmpresa" };
	private static final String[] _CMD_SET_COMENTARIO_OFERTA = { "Tokapp", "comentarOferta" };
	private static final String[] _CMD_GET_SECTOREPADRE = { "Sectores", "getSectores" };
	private static final String[] _CMD_GET_EMPRESA = { "Empresas", "getEmpresaById" };
	private static final String[] _CMD_GET_OFERTAS_EMPRESA = { "Ofertas", "getOfertasByEmpresaId" };
	private static final String[] _CMD_GET_OFERTA = { "Ofertas", "getOfertaById" };
	private static final String[] _CMD_GET_COMENTARIOS_EMPRESA = { "Comentarios", "getComentariosByEmpresaId" };
	private static final String[] _CMD_GET_COMENTARIOS_OFERTA = { "Comentarios", "getComentariosByOfertaId" };

	/**
	 * Throws at once when offline, so no request is attempted. Otherwise it tries each server URL
	 * in turn and returns the first reply that parses. A failing server is only logged before the
	 * next is tried, so the caller sees the generic "Ningún servidor activo." exception and the
	 * real cause appears only in the log.
	 */
	@SuppressLint("DefaultLocale")
	private JSONObject ejecutarPeticion(String[] comando, ContentValues parametros, final String rutafoto) throws Exception {
		try {
			boolean sinRed = ApplicationService.isOffline();
			if (sinRed)
				throw new Exception("No hay acceso a la red");
			// Holds a single server today, so one failure is enough to reach the final throw.
			String[] servidores = { ApplicationService.getServerUrl() };

			for (String servidorUrl : servidores)
				try {
					return ejecutarPost(servidorUrl, comando, parametros, rutafoto);
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}

			throw new Exception("Ningún servidor activo.");

		} catch (Exception e) {
			throw e;
		}
	}

	private MultipartEntity UrlEncodedFormEntity(final ContentValues parametros, String encoding) {
		try {
			MultipartEntity multiPartEntity = new MultipartEntity();

			final Charset charset = Charset.forName(encoding);
			for (final Map.Entry<String, Object> parametro : parametros.valueSet()) {
				final String name = parametro.getKey();
				final String value = (String) parametro.getValue();

				multiPartEntity.addPart(name, new StringBody(value, charset));
			}

			return multiPartEntity;
		} catch (Exception ex) {
			Services.logger().registrarExcepcion(ex);
			return null;
		}
	}

	/**
	 * The URI is plain concatenation. With a base B and _CMD_GET_NEARBY the result is
	 * "Bc=Search&a=searchNearby", so the configured base must already end where a query parameter
	 * can begin.
	 */
	private JSONObject ejecutarPost(String servidorUrl, String[] comando, ContentValues parametros, final String rutafoto) throws Exception {
		String uri = servidorUrl + "c=" + comando[0] + "&a=" + comando[1];

		HashMap<String, String> headers = new HashMap<String, String>();
		// The APPNAME header tells the server which app flavour is calling.
		if (ApplicationService.School()) {
			headers.put("APPNAME", "School");
		} else {
			headers.put("APPNAME", "TokApp");
		}

		// params stays null when there is nothing to send, so Client receives null rather than an
		// empty map. Null values are sent as "", and other values are sent through toString().
		HashMap<String, String> params = null;
		if (parametros != null && parametros.size() > 0) {
			params = new HashMap<String, String>();
			for (Map.Entry<String, Object> param : parametros.valueSet()) {
				String value = "";
				if (param.getValue() != null) {
					value = param.getValue().toString();
				}
				params.put(param.getKey(), value);
			}
		}

		try {
			// The log shows the raw ContentValues, including values that were null before the
			// conversion above.
			String peticionEjecutada = (parametros == null) ? "" : parametros.toString();
			Services.logger().debug("geoWebService", "Petición lanzada a :" + uri + "\r\n" + peticionEjecutada);
			Date datetime = new Date();
			long inicio = datetime.getTime();

			Client c;
			// The photo path, which may be null, and the form field name "uploadedfile" are passed
			// along with the parameters and headers.
			c = new Client(uri, params, headers, rutafoto, "uploadedfile");

			c.Enviar();

			datetime = new Date();
			long fin = datetime.getTime();
			long tiempo = fin - inicio;
			Services.logger().debug("geoWebService", "Se recibe respuesta del servidor en : " + tiempo + " milisegundos.");

			JSONObject respuesta = (JSONObject) c.DatosRespuesta;
			// Only a JSON reply is accepted; any other reply type is turned into an exception.
			if (c.TipoRespuesta != Client.TiposRespuesta.JSon)
				throw new Exception("Respuesta inválida del servidor");

			// The server wraps the payload in a key equal to the action. For _CMD_GET_NEARBY this
			// returns respuesta["searchNearby"]. A missing key throws JSONException, which reaches
			// the caller unchanged.
			return respuesta.getJSONObject(comando[1]);

		} catch (UnsupportedEncodingException e) {
			throw new WebServiceException("UnsupportedEncodingException ejecutando petición a " + servidorUrl + "/" + Arrays.toString(comando));
		} catch (IOException e) {
			throw new WebServiceException("IOException ejecutando petición a " + servidorUrl + "/" + Arrays.toString(comando));
		} catch (WebServiceException e) {
			throw e;
		}
	}

	/**
	 * Reads one page of results. The reply has three separate arrays: ofertas, empresas and
	 * posiciones. Each oferta and each empresa is joined to the first position whose id equals its
	 * geo_id, and items with no matching position are dropped. Offers come first in the list (tipo
	 * 1), then companies (tipo 2). Unlike the other readers, every failure here is rethrown after
	 * logging.
	 */
	@Override
	public ArrayList<UbicacionModel> getUbicacionesCercanas(final GeoPosicionModel posicion, int metros, final int idSector, final String textoBusqueda, int pagina)
			throws Exception {
		final ContentValues parametros = new ContentValues(4);
		parametros.put("latitude", "" + posicion.latitud);
		parametros.put("longitude", "" + posicion.longitud);

		// A null search text is still put here; ejecutarPost sends it as "".
		parametros.put("text", textoBusqueda);
		parametros.put("distance", "" + metros);

		// A sector id of -1 means no sector filter, so the key is left out entirely.
		if (idSector != -1)
			parametros.put("sector", "" + idSector);

		parametros.put("page", "" + pagina);

		try {
			JSONObject jobj = this.ejecutarPeticion(this._CMD_GET_NEARBY, parametros, null);
			// A missing or null error field counts as success, as does 0.
			if (!jobj.isNull("error") && jobj.getInt("error") != 0)
				throw new WebServiceException("Obteniendo ubicaciones cercanas: " + jobj.getInt("error"));

			ArrayList<UbicacionModel> lista = new ArrayList<UbicacionModel>();

			JSONArray ofertas = jobj.getJSONArray("ofertas");
			JSONArray posiciones = jobj.getJSONArray("posiciones");
			JSONArray empresas = jobj.getJSONArray("empresas");

			for (int i = 0; i < ofertas.length(); i++) {
				JSONObject oferta = ofertas.getJSONObject(i);

				JSONObject posicionOferta = null;
				// Linear scan for each offer, so the cost grows as offers times positions.
				for (int j = 0; j < posiciones.length(); j++) {
					JSONObject pos = posiciones.getJSONObject(j);
					// geo_id is read without a null check on offers. A missing value throws
					// JSONException and aborts the whole page.
					if (pos.getInt("id") == oferta.getInt("geo_id")) {
						posicionOferta = pos;
						break;
					}
				}

				if (posicionOferta != null) {
					OfertaModel ofertaModel = new OfertaModel();
					ofertaModel.id = oferta.getInt("id");
					ofertaModel.nombre = oferta.getString("titulo");
					if (!oferta.isNull("descripcion"))
						ofertaModel.descripcion = oferta.getString("descripcion");
					ofertaModel.empresaId = oferta.getInt("empresa_id");
					// 0 is stored when the server sends no image id.
					if (!oferta.isNull("imagen_id"))
						ofertaModel.logoId = oferta.getInt("imagen_id");
					else
						ofertaModel.logoId = 0;
					if (!oferta.isNull("sector_id")) {
						ofertaModel.sectorId = oferta.getInt("sector_id");
					}
					if (!oferta.isNull("score"))
						ofertaModel.score = (float) oferta.getDouble("score");
					ofertaModel.posicion = new GeoPosicionModel(posicionOferta.getDouble("latitude"), posicionOferta.getDouble("longitude"));
					ofertaModel.tipo = 1;
					lista.add(ofertaModel);
				}
			}

			for (int i = 0; i < empresas.length(); i++) {
				JSONObject empresa = empresas.getJSONObject(i);

				JSONObject posicionEmpresa = null;
				for (int j = 0; j < posiciones.length(); j++) {
					JSONObject pos = posiciones.getJSONObject(j);
				// A company with a null geo_id never matches any position and is skipped.
				if ( !empresa.isNull("geo_id") && (pos.getInt("id") == empresa.getInt("geo_id"))) {
						posicionEmpresa = pos;
						break;
					}
				}

				if (posicionEmpresa != null) {
					EmpresaModel empresaModel = new EmpresaModel();
					empresaModel.id = empresa.getInt("id");
					empresaModel.empresaId = empresa.getInt("id"); // Para
																	// empresas,
																	// está el
																	// mismo.
					if (!empresa.isNull("logo_id"))
						empresaModel.logoId = empresa.getInt("logo_id");
					else
						empresaModel.logoId = 0;
					empresaModel.nombre = empresa.getString("nombre");
					if (!empresa.isNull("shortDescription"))
						empresaModel.shortDescription = empresa.getString("shortDescription");
					if (!empresa.isNull("sector_id")) {
						empresaModel.sectorId = empresa.getInt("sector_id");
					}
					empresaModel.posicion = new GeoPosicionModel(posicionEmpresa.getDouble("latitude"), posicionEmpresa.getDouble("longitude"));
					// tieneOfertas is true only when hasOfertas is present and exactly 1.
					empresaModel.tieneOfertas = !empresa.isNull("hasOfertas") && empresa.getInt("hasOfertas") == 1;
					if (!empresa.isNull("score"))
						empresaModel.score = (float) empresa.getDouble("score");
					empresaModel.tipo = 2;

					lista.add(empresaModel);
				}
			}

			return lista;
		} catch (JSONException e) {
			Services.logger().registrarExcepcion(e);
			throw new WebServiceException();
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
			throw e;
		}
	}

	/**
	 * Replaces any running search: the previous task is cancelled with interruption before the new
	 * one starts. The new task runs on THREAD_POOL_EXECUTOR, so it does not wait behind other
	 * AsyncTasks. Results reach the delegate one at a time on the UI thread.
	 */
	@Override
	public void lanzarGetUbicacionesCercanas(final GeoPosicionModel posicion, final int metros, final int idSector, final String textoBusqueda,
			final IAction<UbicacionModel> delegado) {

		if (_getUbicacionesCercanasTask != null)
			_getUbicacionesCercanasTask.cancel(true);

		class GetUbicacionesCercanasAsync extends AsyncTask<Void, UbicacionModel, Void> {
			private GeoPosicionModel _posicion;
			private int _metros;
			private IAction<UbicacionModel> _delegado;
			private int _idSector;
			private String _textoBusqueda;

			public GetUbicacionesCercanasAsync(final GeoPosicionModel posicion, int metros, final int idSector, final String textoBusqueda,
					IAction<UbicacionModel> delegado) {
				_posicion = posicion;
				_metros = metros;
				_delegado = delegado;
				_idSector = idSector;
				_textoBusqueda = textoBusqueda;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Pages are numbered from 0, so the first request asks for page 0.
				int pagina = 0;
				boolean terminado = false;
				int totalResultados = 0;

				// Paging loop. It stops when a page fails or comes back empty, when a page has
				// fewer than _MAX_PAGINA entries, or when more than _MAX_RESULTADOS entries have
				// arrived in total. With full pages of 20 the running total goes 140 after page 7
				// and 160 after page 8, so the loop ends after the eighth request.
				while (!terminado) {
					// A cancelled task returns here without publishing the closing null, so the
					// delegate gets no end marker.
					if (isCancelled())
						return null;

					try {

						// pagina++ is evaluated before the request runs. If a page fails, the
						// catch below logs it and ends the search.
						ArrayList<UbicacionModel> ubicaciones = getUbicacionesCercanas(_posicion, _metros, _idSector, _textoBusqueda, pagina++);
						// The count is updated before the empty check, and it includes items the
						// distance filter below will not publish.
						totalResultados += ubicaciones.size();
						if (ubicaciones.isEmpty())
							break; // no hay más ubicaciones, terminamos

						// The list is non-empty at this point, so each pass of the loop sets
						// terminado back to false. Only the total check below can end the loop
						// this way.
						terminado = true;
						for (UbicacionModel ubicacion : ubicaciones) {
							if (isCancelled())
								return null;

							// Con texto de búsqueda se publican todas; sin él, solo las que están dentro del radio
							if (_posicion.getDistancia(ubicacion.posicion) <= _metros || !(_textoBusqueda == null || _textoBusqueda.equals("")))
								publishProgress(ubicacion);
							terminado = false;
						}

						if (totalResultados > _MAX_RESULTADOS)
							terminado = true;

						if (ubicaciones.size() < _MAX_PAGINA)
							break;

					} catch (Exception e) {
						Services.logger().registrarExcepcion(e);
						break;
					}
				}

				// Un null indica que no hay más ubicaciones
				publishProgress((UbicacionModel) null);
				return null;
			}

			@Override
			protected void onProgressUpdate(UbicacionModel... ubicacion) {
				// Runs on the UI thread. The delegate receives either one item or the closing
				// null.
				_delegado.Do(ubicacion[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs only when the task finishes without being cancelled.
				_getUbicacionesCercanasTask = null;
			}

		}

		GetUbicacionesCercanasAsync task = new GetUbicacionesCercanasAsync(posicion, metros, idSector, textoBusqueda, delegado);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		// The reference is stored only after the task is queued, so a cancel can reach it only
		// from that point on.
		_getUbicacionesCercanasTask = task;
	}

	/**
	 * Tipo 0 picks the thumbnail URL template and any other value picks the full-image template;
	 * '#' is replaced by the id. If reading the template fails, the URL stays "" and the loader
	 * delivers null. The delegate is called on the new worker thread, not on the UI thread.
	 */
	@Override
	public void cargarImagen(final int id, int tipo, final IAction<Object> delegado) {
		String url = "", urlFinal = "";
		try {
			if (tipo == 0)
				url = ApplicationService.getThumbGeopositionUrl();
			else
				url = ApplicationService.getImagenesGeopositionUrl();
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		urlFinal = url.replace("#", "" + id);
		CargarImagen tarea = new CargarImagen(delegado, urlFinal);
		Thread hilo = new Thread(tarea);
		hilo.start();
	}

	@Override
	public void detenerBusqueda() {
		// Only cancels the task; the static field is left set.
		if ((_getUbicacionesCercanasTask != null))
			_getUbicacionesCercanasTask.cancel(true);
	}

	@Override
	public void enviarPuntuacionUbicacion(final UbicacionModel ubicacion, final float valoracion, final IAction<Boolean> delegado) {
		class EnviarPuntuacionAsync extends AsyncTask<Void, Void, Boolean> {
			private int _id;
			private float _valoracion;
			private IAction<Boolean> _delegado;

			public EnviarPuntuacionAsync(int id, float valoracion, IAction<Boolean> delegado) {
				_id = id;
				_valoracion = valoracion;
				_delegado = delegado;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return true;
			}

			@Override
			protected void onPostExecute(Boolean status) {
				_delegado.Do(status);
			}
		}

		EnviarPuntuacionAsync task = new EnviarPuntuacionAsync(ubicacion.id, valoracion, delegado);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Posts a comment, with an optional photo path, for a company (tipo 2) or, for any other tipo,
	 * an offer. It runs on the thread pool, and the delegate receives true or false on the UI
	 * thread.
	 */
	@Override
	public void enviarComentarioUbicacion(final UbicacionModel ubicacion, final String comentario, final String rutaFoto, final IAction<Boolean> delegado) {
		class EnviarComentarioAsync extends AsyncTask<Void, Void, Boolean> {
			private int _id;
			private String _comentario;
			private IAction<Boolean> _delegado;

			public EnviarComentarioAsync(int id, String comentario, IAction<Boolean> delegado) {
				_id = id;
				_comentario = comentario;
				_delegado = delegado;
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				// The commenting user's id comes from the stored profile.
				PerfilModel perfil = Services.registro().getPerfil();

				ContentValues parametros = new ContentValues(3);
				parametros.put("idUsuario", "" + perfil.id);
				parametros.put("textoComentario", _comentario);

				String[] comando;
				if (ubicacion.tipo == 2) {
					parametros.put("idEmpresa", "" + _id);
					comando = GeoWebService.this._CMD_SET_COMENTARIO_EMPRESA;
				} else {
					parametros.put("idOferta", "" + _id);
					comando = GeoWebService.this._CMD_SET_COMENTARIO_OFERTA;
				}

				try {
					JSONObject jobj = GeoWebService.this.ejecutarPeticion(comando, parametros, rutaFoto);
					// Unlike the readers, this call treats a missing error field as a failure:
					// getInt throws and the result becomes false.
					if (jobj.getInt("error") != 0)
						throw new WebServiceException("Comentando ubicación: " + jobj.getInt("error"));
				} catch (JSONException e) {
					Services.logger().registrarExcepcion(e);
					return false;
				} catch (WebServiceException e) {
					Services.logger().registrarExcepcion(e);
					return false;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean status) {
				_delegado.Do(status);
			}
		}

		EnviarComentarioAsync task = new EnviarComentarioAsync(ubicacion.id, comentario, delegado);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Runs synchronously and sends no parameters. If parsing fails partway through, the sectors
	 * read so far are still returned, and the list is empty when the request itself fails. Every
	 * sector is created with a null third argument.
	 */
	@Override
	public ArrayList<SectorModel> getSectores(String padreId) {
		ArrayList<SectorModel> lista = new ArrayList<SectorModel>();

		try {
			JSONObject jobj = this.ejecutarPeticion(GeoWebService._CMD_GET_SECTOREPADRE, null, null);
			// Here the error field is required; a reply without it is logged and yields whatever
			// was collected, which at this point is nothing.
			if (jobj.getInt("error") != 0)
				throw new WebServiceException("Sincronizando sectores: " + jobj.getInt("error"));

			JSONArray sectores = jobj.getJSONArray("sectores");
			for (int i = 0; i < sectores.length(); i++) {
				JSONObject sector = sectores.getJSONObject(i);
				SectorModel sectorModel = new SectorModel(sector.getInt("id"), sector.getString("nombre"), null);

				lista.add(sectorModel);
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}

		return lista;
	}

	/**
	 * Loads one company on a new plain thread, asking only for the fields listed in campos. The
	 * delegate is always called, on that worker thread. It receives a model even on failure,
	 * filled only up to the field that failed.
	 */
	@Override
	public void getEmpresaByIdAsync(int id, IAction<UbicacionModel> delegado) {
		class GetEmpresaAsync implements Runnable {
			private int _id;
			private IAction<UbicacionModel> _delegado;
			private String _campos;

			public GetEmpresaAsync(int id, IAction<UbicacionModel> delegado, String campos) {
				_id = id;
				_delegado = delegado;
				_campos = campos;
			}

			private UbicacionModel runBackground() {
				EmpresaModel empresaModel = new EmpresaModel();

				ContentValues parametros = new ContentValues(2);
				parametros.put("empresaId", "" + _id);
				parametros.put("campos", _campos);
				try {
					JSONObject jobj = GeoWebService.this.ejecutarPeticion(GeoWebService._CMD_GET_EMPRESA, parametros, null);
					if ((!jobj.isNull("error") && jobj.getInt("error") != 0))
						throw new WebServiceException("Obteniendo datos de la empresas: " + jobj.getInt("error"));

					JSONObject empresa = jobj.getJSONObject("empresa");

					empresaModel.id = empresa.getInt("id");
					empresaModel.empresaId = empresa.getInt("id"); // En las
																	// empresas
																	// es el
																	// mismo.
					empresaModel.nombre = empresa.getString("nombre");
					// These fields are read as required, so a missing key stops the parse here and
					// leaves the rest of the model unset.
					empresaModel.telefono = empresa.getString("telefono");
					empresaModel.direccion = empresa.getString("direccionNegocio");
					empresaModel.codigoPostal = empresa.getString("codigoPostalNegocio");
					empresaModel.ciudad = empresa.getString("ciudadNegocio");
					empresaModel.movil = empresa.getString("telefonoMovil");
					empresaModel.fax = empresa.getString("telefonoFax");
					if (!empresa.isNull("email"))
						empresaModel.email = empresa.getString("email");
					empresaModel.web1 = empresa.getString("paginaWeb");
					empresaModel.web2 = empresa.getString("paginaWeb2");
					empresaModel.slogan = empresa.getString("slogan");
					if (!empresa.isNull("shortDescription"))
						empresaModel.shortDescription = empresa.getString("shortDescription");
					if (!empresa.isNull("longDescription"))
						empresaModel.longDescription = empresa.getString("longDescription");
					if (!empresa.isNull("logo_id")) {
						empresaModel.logoId = empresa.getInt("logo_id");
					} else {
						empresaModel.logoId = 0;
					}

					if (!empresa.isNull("sector_id")) {
						empresaModel.sectorId = empresa.getInt("sector_id");
					}

					if (!empresa.isNull("permitir_comentario"))
						empresaModel.permitirComentarios = empresa.getInt("permitir_comentario");

					empresaModel.galeria = new ArrayList<Integer>();
					empresaModel.galeriaBitmap = new SparseArray<Bitmap>();

					// Only the image ids are stored; galeriaBitmap starts empty.
					JSONArray imagenes = empresa.getJSONArray("imagenes");
					for (int i = 0; i < imagenes.length(); i++) {
						empresaModel.galeria.add(imagenes.getInt(i));
					}

					empresaModel.calidad = empresa.getInt("calidad");
					empresaModel.puntuacion = empresa.getInt("puntuacion");

					JSONArray geolocalizaciones = empresa.getJSONArray("geolocalizacion");
					// Only the first geolocation is used, and an empty array throws, which leaves
					// the model without a position.
					empresaModel.posicion = new GeoPosicionModel(geolocalizaciones.getJSONObject(0).getDouble("latitude"), geolocalizaciones.getJSONObject(0)
							.getDouble("longitude"));

					// 0 is stored when the company has no linked user id.
					if (!empresa.isNull("tokappUser_id")) {
						empresaModel.idParaSuscripciones = empresa.getInt("tokappUser_id");
					} else {
						empresaModel.idParaSuscripciones = 0;
					}

					if (!empresa.isNull("suscripciones")) {
						empresaModel.tieneSuscripciones = empresa.getInt("suscripciones");
					} else {
						empresaModel.tieneSuscripciones = 0;
					}

					// tipo is set only after everything else has parsed, so a failed load leaves
					// it at the model's default.
					empresaModel.tipo = 2;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				return empresaModel;
			}

			@Override
			public void run() {
				_delegado.Do(runBackground());
			}
		}

		GetEmpresaAsync tarea = new GetEmpresaAsync(
				id,
				delegado,
				"id,nombre,telefono,direccionNegocio,codigoPostalNegocio,ciudadNegocio,telefonoMovil,telefonoFax,email,paginaWeb,paginaWeb2,slogan,shortDescription,longDescription,logo_id,sector_id,permitir_comentario,calidad,suscripciones");
		Thread hilo = new Thread(tarea);
		hilo.start();
	}

	/**
	 * Runs getOfertasEmpresa on a new plain thread and hands the list to the delegate on that
	 * thread.
	 */
	@Override
	public void getOfertasEmpresaAsync(final int empresaId, final IAction<ArrayList<UbicacionModel>> delegado) {
		class Task implements Runnable {
			private int _empresaId;
			private IAction<ArrayList<UbicacionModel>> _delegado;

			public Task(int empresaId, IAction<ArrayList<UbicacionModel>> delegado) {
				_empresaId = empresaId;
				_delegado = delegado;
			}

			@Override
			public void run() {
				_delegado.Do(getOfertasEmpresa(_empresaId));
			}
		}

		Task tarea = new Task(empresaId, delegado);
		Thread hilo = new Thread(tarea);
		hilo.start();
	}

	/**
	 * Lists a company's offers. retrieveGeolocations makes the server put latitude and longitude
	 * on each offer, so no join with a positions array is needed here. On a failure partway
	 * through, the offers already parsed are returned.
	 */
	private ArrayList<UbicacionModel> getOfertasEmpresa(int empresaId) {
		ArrayList<UbicacionModel> ofertas = new ArrayList<UbicacionModel>();

		ContentValues parametros = new ContentValues(2);
		parametros.put("empresaId", "" + empresaId);
		parametros.put("retrieveGeolocations", "" + "true");

		try {
			JSONObject jobj = GeoWebService.this.ejecutarPeticion(GeoWebService._CMD_GET_OFERTAS_EMPRESA, parametros, null);
			if ((!jobj.isNull("error") && jobj.getInt("error") != 0))
				throw new WebServiceException("Obteniendo ofertas de la empresa: " + jobj.getInt("error"));

			JSONArray ofertasJSON = jobj.getJSONArray("ofertas");
			for (int i = 0; i < ofertasJSON.length(); i++) {
				OfertaModel ofertaModel = new OfertaModel();
				JSONObject oferta = ofertasJSON.getJSONObject(i);
				ofertaModel.id = oferta.getInt("id");
				ofertaModel.empresaId = oferta.getInt("empresa_id");
				ofertaModel.nombre = oferta.getString("titulo");
				if (!oferta.isNull("descripcion"))
					ofertaModel.descripcion = oferta.getString("descripcion");
				// fecha_fin, direccion and email are read as required here; a missing one ends the
				// parse at that offer.
				ofertaModel.fechaFin = oferta.getString("fecha_fin");
				if (!oferta.isNull("imagen_id"))
					ofertaModel.logoId = oferta.getInt("imagen_id");
				else
					ofertaModel.logoId = 0;
				if (!oferta.isNull("tokappuser_id")) {
					ofertaModel.tokappUserId = oferta.getInt("tokappuser_id");
				} else {
					ofertaModel.tokappUserId = 0;
				}
				if (!oferta.isNull("permitir_comentario"))
					ofertaModel.permitirComentarios = oferta.getInt("permitir_comentario");
				ofertaModel.direccion = oferta.getString("direccion");
				if (!oferta.isNull("telefono"))
					ofertaModel.telefono = oferta.getString("telefono");
				ofertaModel.email = oferta.getString("email");
				if (!oferta.isNull("puntuacion")) {
					ofertaModel.puntuacion = oferta.getInt("puntuacion");
				} else {
					ofertaModel.puntuacion = 0;
				}

				// Coordinates are read directly from the offer object, unlike the nearby search,
				// which joins through geo_id.
				ofertaModel.posicion = new GeoPosicionModel(oferta.getDouble("latitude"), oferta.getDouble("longitude"));

				ofertaModel.tipo = 1;

				ofertas.add(ofertaModel);
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return ofertas;
	}

	/**
	 * Captures tipo and id immediately, then loads the comments on a new plain thread. The
	 * delegate runs on that thread.
	 */
	@Override
	public void getComentariosAsync(final UbicacionModel ubicacion, final IAction<ArrayList<ComentarioModel>> delegado) {
		class Task implements Runnable {
			private int _ubicacionTipo;
			private int _id;
			private IAction<ArrayList<ComentarioModel>> _delegado;

			public Task(int ubicacionTipo, int id, IAction<ArrayList<ComentarioModel>> delegado) {
				_ubicacionTipo = ubicacionTipo;
				_id = id;
				_delegado = delegado;
			}

			@Override
			public void run() {
				_delegado.Do(getComentarios(_ubicacionTipo, _id));
			}
		}

		Task tarea = new Task(ubicacion.tipo, ubicacion.id, delegado);
		Thread hilo = new Thread(tarea);
		hilo.start();
	}

	private ArrayList<ComentarioModel> getComentarios(int ubicacionTipo, int id) {
		ArrayList<ComentarioModel> comentarios = new ArrayList<ComentarioModel>();

		ContentValues parametros = new ContentValues();
		String[] comando;

		try {
			// Tipo 1 asks for an offer's comments and tipo 2 for a company's. Any other tipo
			// throws, which the catch below turns into an empty list.
			switch (ubicacionTipo) {
			case 1: // Oferta
				parametros.put("ofertaId", "" + id);
				comando = GeoWebService._CMD_GET_COMENTARIOS_OFERTA;
				break;
			case 2: // Empresa
				parametros.put("empresaId", "" + id);
				comando = GeoWebService._CMD_GET_COMENTARIOS_EMPRESA;
				break;
			default:
				throw new Exception("El tipo de ubicación no está soportado.");
			}
			JSONObject jobj = GeoWebService.this.ejecutarPeticion(comando, parametros, null);
			if ((!jobj.isNull("error") && jobj.getInt("error") != 0))
				throw new WebServiceException("Obteniendo comentarios: " + jobj.getInt("error"));

			JSONArray comentariosJSON = jobj.getJSONArray("comentarios");
			for (int i = 0; i < comentariosJSON.length(); i++) {
				ComentarioModel comentario = new ComentarioModel();

				JSONObject comentarioJSON = comentariosJSON.getJSONObject(i);
				// Each comment must carry a user object; one without it ends the parse, and the
				// comments read so far are returned.
				JSONObject userJSON = comentarioJSON.getJSONObject("user");
				if (!comentarioJSON.isNull("imagen_id"))
					comentario.idImagenComentario = comentarioJSON.getInt("imagen_id");
				comentario.texto = comentarioJSON.getString("texto");

				if (!userJSON.isNull("image_id"))
					comentario.idImagenCreador = userJSON.getInt("image_id");
				comentario.nombreCreador = userJSON.getString("nombreApellidos");

				comentarios.add(comentario);
			}

		} catch (JSONException e) {
			Services.logger().registrarExcepcion(e);
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return comentarios;
	}

	/**
	 * Loads one offer on a new plain thread. The delegate always gets a model, filled only as far
	 * as parsing succeeded.
	 */
	@Override
	public void getOfertaByIdAsync(final int id, final IAction<UbicacionModel> delegado) {
		class GetOfertaAsync implements Runnable {
			private int _id;
			private IAction<UbicacionModel> _delegado;

			public GetOfertaAsync(int id, IAction<UbicacionModel> delegado) {
				_id = id;
				_delegado = delegado;
			}

			private UbicacionModel runBackground() {
				OfertaModel ofertaModel = new OfertaModel();

				ContentValues parametros = new ContentValues(2);
				parametros.put("ofertaId", "" + _id);

				try {
					JSONObject jobj = GeoWebService.this.ejecutarPeticion(GeoWebService._CMD_GET_OFERTA, parametros, null);
					if ((!jobj.isNull("error") && jobj.getInt("error") != 0))
						throw new WebServiceException("Obteniendo ofeta por id: " + jobj.getInt("error"));

					JSONObject oferta = jobj.getJSONObject("oferta");
					ofertaModel.id = oferta.getInt("id");
					ofertaModel.nombre = oferta.getString("titulo");

					ofertaModel.empresaId = oferta.getInt("empresa_id");
					if (!oferta.isNull("descripcion"))
						ofertaModel.descripcion = oferta.getString("descripcion");
					ofertaModel.fechaFin = oferta.getString("fecha_fin");
					// telefono and direccion are required here, while the list reader above treats
					// telefono as optional.
					ofertaModel.telefono = oferta.getString("telefono");
					ofertaModel.direccion = oferta.getString("direccion");
					if (!oferta.isNull("fecha_inicio"))
						ofertaModel.fechaInicio = oferta.getString("fecha_inicio");
					if (!oferta.isNull("fecha_fin"))
						ofertaModel.fechaFin = oferta.getString("fecha_fin");
					if (!oferta.isNull("precio_original"))
						ofertaModel.precioOriginal = oferta.getDouble("precio_original");
					if (!oferta.isNull("precio_descuento"))
						ofertaModel.precioDescuento = oferta.getDouble("precio_descuento");
					if (!oferta.isNull("email"))
						ofertaModel.email = oferta.getString("email");
					if (!oferta.isNull("tokappuser_id")) {
						ofertaModel.tokappUserId = oferta.getInt("tokappuser_id");
					} else {
						ofertaModel.tokappUserId = 0;
					}
					if (!oferta.isNull("imagen_id")) {
						ofertaModel.logoId = oferta.getInt("imagen_id");
					} else {
						ofertaModel.logoId = 0;
					}
					if (!oferta.isNull("permitir_comentario"))
						ofertaModel.permitirComentarios = oferta.getInt("permitir_comentario");

					if (!oferta.isNull("puntuacion")) {
						ofertaModel.puntuacion = oferta.getInt("puntuacion");
					} else {
						ofertaModel.puntuacion = 0;
					}

					ofertaModel.galeria = new ArrayList<Integer>();
					ofertaModel.galeriaBitmap = new SparseArray<Bitmap>();
					JSONArray imagenes = oferta.getJSONArray("imagenes");
					for (int i = 0; i < imagenes.length(); i++) {
						ofertaModel.galeria.add(imagenes.getInt(i));
					}

					// As with companies, only the first geolocation is used.
					JSONArray geolocalizaciones = oferta.getJSONArray("geolocalizacion");
					ofertaModel.posicion = new GeoPosicionModel(geolocalizaciones.getJSONObject(0).getDouble("latitude"), geolocalizaciones.getJSONObject(0)
							.getDouble("longitude"));

					ofertaModel.tipo = 1;
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
				return ofertaModel;
			}

			@Override
			public void run() {
				_delegado.Do(runBackground());
			}
		}

		GetOfertaAsync tarea = new GetOfertaAsync(id, delegado);
		Thread hilo = new Thread(tarea);
		hilo.start();
	}

	/**
	 * Synchronous network call, so it must run off the main thread. The template's '#' becomes
	 * "<id>.jpg", so sector 7 gives "7.jpg". inSampleSize 2 halves each dimension, so a 400x300
	 * image decodes to 200x150. Returns null on any failure.
	 */
	@Override
	public Bitmap cargarImagenSector(int sectorId) {
		Bitmap img = null;
		try {
			String url = ApplicationService.getSectorImagesUrl().replace("#", sectorId + ".jpg");
			URL urlImg = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) urlImg.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;

			Rect rect = new Rect();
			img = BitmapFactory.decodeStream(is, rect, options);
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return img;
	}

	/**
	 * Reverse geocoding through the Google Maps JSON API, using GeoPosicionModel.toString() as the
	 * latlng value. It returns the first result's formatted_address, or "" when there are no
	 * results or anything fails. The call is synchronous.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public String getDireccion(GeoPosicionModel posicion) {
		String direccion = "";
		try {
			String uri = ApplicationService.getGoogleMapsApiServer() + "json?latlng=" + posicion.toString() + "&sensor=true";

			Client c = new Client(uri, null, null);
			c.Enviar();

			if (c.TipoRespuesta != Client.TiposRespuesta.JSon)
				throw new Exception("El servicio de Google Maps ha devuelto un resultado inesperado.");

			JSONObject respuesta = (JSONObject) c.DatosRespuesta;

			// Any problem reading the results array is collapsed into one generic message before
			// being logged.
			try {
				JSONArray sugerencias = respuesta.getJSONArray("results");
				if (sugerencias.length() > 0) {
					JSONObject primeraSugerencia = sugerencias.getJSONObject(0);
					if (!primeraSugerencia.isNull("formatted_address"))
						direccion = primeraSugerencia.getString("formatted_address");
				}
			} catch (Exception e) {
				throw new Exception("Respuesta inválida del servidor");
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return direccion;
	}

	/**
	 * Only builds the string and makes no request. If reading the template fails, the result is
	 * "".
	 */
	@Override
	public String getImageUrl(int imagenId) {
		String url = "";
		try {
			url = ApplicationService.getImagenesGeopositionUrl();
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		url = url.replace("#", "" + imagenId);

		return url;
	}

	/**
	 * Forward geocoding. The address is URL-encoded as UTF-8, and the first result's
	 * geometry.location becomes the position. With no results, getJSONObject(0) throws, so the
	 * method logs and returns null, just as it does for any other failure.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public GeoPosicionModel getLocationFromAddress(String direccion) {
		try {
			String uri = ApplicationService.getGoogleMapsApiServer() + "json?address=" + URLEncoder.encode(direccion, "UTF-8") + "&sensor=true";

			Client c = new Client(uri, null, null);
			c.Enviar();

			if (c.TipoRespuesta != Client.TiposRespuesta.JSon)
				throw new WebServiceException("Google Maps ha devuelto un resultado inesperado");

			JSONObject respuesta = (JSONObject) c.DatosRespuesta;

			try {
				JSONArray sugerencias = respuesta.getJSONArray("results");
				JSONObject primeraSugerencia = sugerencias.getJSONObject(0);
				JSONObject ubicacion = primeraSugerencia.getJSONObject("geometry").getJSONObject("location");
				GeoPosicionModel posicion = new GeoPosicionModel(ubicacion.getDouble("lat"), ubicacion.getDouble("lng"));

				return posicion;
			} catch (Exception e) {
				throw new Exception("Respuesta inválida del servidor.");
			}
		} catch (Exception e) {
			Services.logger().registrarExcepcion(e);
		}
		return null;
	}

	private class CargarImagen2 extends AsyncTask<String, Void, Object> {
		private IAction<Object> _delegado;
		private String _url;

		public CargarImagen2(IAction<Object> delegado, String url) {
			this._delegado = delegado;
			this._url = url;
		}

		@Override
		protected Object doInBackground(String... url) {
			return null;
		}

		@Override
		protected void onPostExecute(Object bmp) {
		}
	}

	/**
	 * Downloads an image on whatever thread runs it, keeps a copy in temporary external storage
	 * and delivers the decoded Bitmap, or null, to the delegate.
	 */
	private class CargarImagen implements Runnable {
		private IAction<Object> _delegado;
		private String _url;

		public CargarImagen(final IAction<Object> delegado, String url) {
			_delegado = delegado;
			_url = url;
		}

		private Bitmap runBackground(String... urls) {
			InputStream is = null;
			Bitmap img = null;
			String archivoImagenFinal = null;
			try {
				// A null or empty URL skips all work and yields null.
				if ((urls[0] != null) && (!urls[0].equals(""))) {
					URL url = new URL(urls[0]);

					// The cache file name is the fourth element of the path split on "/". For
					// "/x/y/z/220", that split gives ["", "x", "y", "z", "220"], so the name is
					// "z". A shorter path throws and yields null.
					String archivoImagen = url.getFile().split("/")[3];

					archivoImagenFinal = PhoneServices.ExternalStorage().estaDescargadaImagenEnTmp(archivoImagen);
					// A cached temporary copy is reused only for URLs ending in "/220". Every
					// other size is downloaded again and saved under the same name.
					if ( archivoImagenFinal != null && _url.endsWith("/220"))
						return decodeStream(archivoImagenFinal);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					// The stream is first written to the temporary file and then decoded from that
					// file, so the decode step always reads from disk.
					archivoImagenFinal = PhoneServices.ExternalStorage().guardarImagenTemporal(is, archivoImagen);
					img = decodeStream(archivoImagenFinal);
				}
			} catch (Exception e) {
				Log.e("pulpi.UbicacionModel", "Recuperando bitmap", e);
			} finally {
				// If closing the stream fails, the image that was already decoded is discarded and
				// null is returned.
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
					Log.e("pulpi.UbicacionModel", "Recuperando bitmap", e);
					img = null;
				}
			}
			return img;
		}

		/**
		 * Decodes in two passes: the first reads only the bounds, and the second decodes with a
		 * sample size. Example: a 2000x1200 image gives round(1.5)=2 and round(2.5)=3, so the
		 * larger value 3 is used and the result is about 667x400. For "/220" URLs the sample size
		 * is forced to 2. Exceptions and OutOfMemoryError are logged and return null. The method
		 * is synchronized on this runnable only.
		 */
		synchronized private Bitmap decodeStream(String ruta) throws Exception {
			Bitmap logoMiniatura = null;
			try {
				BitmapFactory.Options bmpFc = new BitmapFactory.Options();
				bmpFc.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(ruta, bmpFc);
				bmpFc.inJustDecodeBounds = false;
				if (bmpFc.outWidth > 800 || bmpFc.outHeight > 800) {
					bmpFc.inJustDecodeBounds = false;
					int altoRatio = Math.round((float) bmpFc.outHeight / (float) 800);
					int anchoRatio = Math.round((float) bmpFc.outWidth / (float) 800);
					bmpFc.inSampleSize = altoRatio < anchoRatio ? anchoRatio : altoRatio;
				}
				if ( _url.endsWith("/220"))
					bmpFc.inSampleSize = 2;
				// inSampleSize stays 0 when neither rule above applied, and then the file is
				// decoded at full size without options.
				if (bmpFc.inSampleSize != 0) {
					Services.logger().debug("Ruta imagen", ruta);
					logoMiniatura = BitmapFactory.decodeFile(ruta, bmpFc);
				} else {
					Services.logger().debug("Ruta imagen", ruta);
					logoMiniatura = BitmapFactory.decodeFile(ruta);
				}
			} catch (Exception e) {
				Log.e("pulpi.UbicacionModel", "Recuperando bitmap-------------", e);
				System.gc();
			} catch (java.lang.OutOfMemoryError eOfM) {
				Log.e("pulpi.UbicacionModel", "Recuperando bitmap-------------OutOfMemory", eOfM);
				System.gc();
			}
			return logoMiniatura;
		}

		@Override
		public void run() {
			// The delegate is called on the worker thread with the bitmap, or with null on any
			// failure.
			_delegado.Do(runBackground(_url));
		}
	}
}

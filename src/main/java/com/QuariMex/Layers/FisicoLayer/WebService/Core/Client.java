package com.QuariMex.Layers.FisicoLayer.WebService.Core;

import android.net.Uri;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Wrapper alrededor de la clase HttpURLConnection.
 */
public class Client {

	/**
     * Indica el tipo de respuesta.
     */
    public static enum TiposRespuesta {
        JSon,
        Html,
        Imagen,
        Otro
    }

	/**
	 * Timeout de la conexión inicial.
	 */
	private static final int _CONNECTION_TIMEOUT = 5000;

	/**
	 * Timeout del servidor al leer los datos.
	 */
	private static final int _SO_TIMEOUT = 120000;

	/**
	 * URL utilizada en la comunicación.
	 */
	public URL Url;

	/**
	 * Parámetros de la petición.
	 */
	public HashMap<String, String> Parametros;

	/**
	 * Cabeceras adicionales.
	 */
	public HashMap<String, String> Cabeceras;

	/**
	 * Ruta del archivo a enviar.
	 */
	public String RutaArchivo;

	/**
	 * Nombre del campo que se le asignará al archivo.
	 */
	public String CampoArchivo;

    /**
     * Datos de la respuesta.
     */
    public Object DatosRespuesta;

    /**
     * Establece si se devolverá el stream de la respuesta o no. El stream se
     * obtiene invocando al método GetInputStream. Si el tipo de respuesta es
     * JSON se devolverá el stream siempre sin importar este parámetro.
     */
    public boolean DevolverStream = false;

    /**
     * Tipo de respuesta del servidor.
     */
    public TiposRespuesta TipoRespuesta;

	/**
	 * Cliente HTTP utilizado para la comunicación.
	 */
	private HttpURLConnection _cli;

    /**
     * Stream de la respuesta.
     */
    private InputStream _inputStream;

	/**
	 * Construye un objeto Client con los parámetros proporcionados.
	 *
	 * @param url
	 *            URL
	 * @param parametros
	 *            Parámetros de la petición.
	 * @param cabeceras
	 *            Cabeceras adicionales.
	 */
	public Client(String url, HashMap<String, String> parametros,
			HashMap<String, String> cabeceras) throws MalformedURLException {
		preparar(url, parametros, cabeceras, null, null);
	}

	/**
	 * Construye un objeto Client con los parámetros proporcionados.
	 *
	 * @param url
	 *            URL
	 * @param parametros
	 *            Parámetros de la petición.
	 * @param cabeceras
	 *            Cabeceras adicionales.
	 * @param rutaArchivo
	 *            Ruta del archivo a enviar.
	 * @param campoArchivo
	 *            Nombre del campo que se le asignará al archivo.
	 */
	public Client(String url, HashMap<String, String> parametros,
			HashMap<String, String> cabeceras, String rutaArchivo,
			String campoArchivo) throws MalformedURLException {
		preparar(url, parametros, cabeceras, rutaArchivo, campoArchivo);
	}

	/**
	 * Realiza la conexión al servidor usando el método POST.
	 * @throws Exception
	 */
	public void Enviar() throws Exception {
		Enviar(true);
	}

	/**
	 * Realiza la conexión al servidor usando el método POST si el parametro es
	 * verdadero, en contra caso usa GET. Si se quiere obtener el stream de la
     * respuesta asignar valor true al campo DevolverStream. Una vez realizada
     * la llamada y cerrado el stream es necesario invocar al método Dispose().
	 *
	 * @param metodoPost
	 *            Verdadero usar el método POST en contra caso GET.
	 * @throws Exception
	 */
	public void Enviar(boolean metodoPost) throws Exception {
		// Each call replaces _cli with a new connection. A stream kept from an earlier call is not
		// closed here. A GET carries its parameters in the query string of the URL.
		_cli = (HttpURLConnection) (metodoPost || Parametros == null ? Url
				: new URL(Url + (Url.getQuery() == null ? "?" : "&") + queryString())).openConnection();

		try {
			// Times are in milliseconds: 5 s to connect and 120 s to wait for data.
			_cli.setConnectTimeout(_CONNECTION_TIMEOUT);
			_cli.setReadTimeout(_SO_TIMEOUT);

			// When this is false no method is set and no body is written, so the connection keeps
			// its default method, GET.
			if (metodoPost) {
				_cli.setDoInput(true);
				_cli.setRequestMethod("POST");
			}

			_cli.setUseCaches(false);

			_cli.setRequestProperty("Connection", "Keep-Alive");
			_cli.setRequestProperty("charset", "utf-8");

			// Si se accede por https se usa la validación del certificado de la plataforma.
			if (Url.getProtocol().startsWith("https")) {
				// The cast holds because an https URL opens an HttpsURLConnection. The socket
				// factory must be set before the connection is made.
				setSSL((HttpsURLConnection) _cli);
			}

			if (Cabeceras != null) {
				agregarCabecerasAdicionales(_cli);
			}

			// A path to an existing file gives a multipart body. A missing file falls back to
			// form-encoded parameters. With neither parameters nor a path, no body is written.
			if (metodoPost && Parametros != null && RutaArchivo == null) {
				prepararPostConParametros(_cli);
			} else if (metodoPost && RutaArchivo != null) {

				File f = new File(RutaArchivo);

				if (f.exists()) {
					prepararPostConArchivo(_cli, f);
				} else {
					prepararPostConParametros(_cli);
				}
			}

			// getResponseCode sends the request. Any status other than 200, including 201 or 204,
			// is thrown as a failure.
			if (_cli.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("El servidor " + Url.getHost()
						+ " ha devuelto HTTP status code "
						+ _cli.getResponseCode() + ": "
						+ _cli.getResponseMessage());
			}

            // The type is matched by substring of Content-Type, in this order. Only "image/jpg"
            // maps to Imagen.
            if (_cli.getHeaderField("Content-Type").contains("application/json")) {
                TipoRespuesta = TiposRespuesta.JSon;
                // A JSON body is always read and parsed here, whatever DevolverStream says. The
                // connection's stream is then spent, so the stream handed on holds the text read.
                String respuesta = readStream(_cli.getInputStream());
                DatosRespuesta = new JSONObject(respuesta);
                _inputStream = new ByteArrayInputStream(respuesta.getBytes());
            } else if (_cli.getHeaderField("Content-Type").contains("text/html")) {
                TipoRespuesta = TiposRespuesta.Html;

                if (!DevolverStream) {
                    DatosRespuesta = readStream(_cli.getInputStream());
                }
            } else if (_cli.getHeaderField("Content-Type").contains("image/jpg")) {
                TipoRespuesta = TiposRespuesta.Imagen;

                if (!DevolverStream) {
                    DatosRespuesta = readStreamBytes(_cli.getInputStream());
                }
            } else {
                TipoRespuesta = TiposRespuesta.Otro;

                if (!DevolverStream) {
                    DatosRespuesta = readStream(_cli.getInputStream());
                }
            }

            // The connection stays open only when the stream is requested or the reply is JSON,
            // and Dispose must then be called; a JSON reply's stream is the text read above.
            // Otherwise it is released here, _cli becomes null, and GetInputStream will throw.
            if (DevolverStream || TipoRespuesta == TiposRespuesta.JSon) {
                if (TipoRespuesta != TiposRespuesta.JSon) {
                    _inputStream = _cli.getInputStream();
                }
            } else {
                _cli.disconnect();
                _cli = null;
            }
		} catch (Exception e) {
			// Any failure, including a non-200 status, drops the connection before rethrowing.
			_cli.disconnect();
			_cli = null;

			throw e;
		}
	}

    /**
     * Obtiene el stream de la respuesta.
     *
     * @return Stream de la respuesta.
     */
    public InputStream GetInputStream() throws Exception {
        // Both fields are kept only when Enviar ended with DevolverStream set or with a JSON
        // response.
        if (_cli == null || _inputStream == null) {
            throw new Exception("Para obtener el stream es necesario asignar " +
                    "true al campo DevolverStream y llamar al método Enviar().");
        }

        return _inputStream;
    }

    /**
     * Closes the response stream, ignoring close errors, then disconnects. The fields are not
     * cleared, so a second call repeats both steps.
     */
    public void Dispose() {
        if (_inputStream != null) {
            try {
                _inputStream.close();
            } catch (IOException e) {

            }
        }

        if (_cli != null) {
            _cli.disconnect();
        }
    }

	/**
	 * Añade las cabeceras adicionales al objeto de conexión.
	 *
	 * @param con
	 *            Objeto de conexión.
	 */
	private void agregarCabecerasAdicionales(HttpURLConnection con) {
        Iterator<Map.Entry<String, String>> it = Cabeceras.entrySet()
                .iterator();

        // Añade las cabeceras adicionales.
        while (it.hasNext()) {
            Map.Entry<String, String> par = it.next();
            con.addRequestProperty(par.getKey(), par.getValue());
        }
	}

	/**
	 * Prepara el objeto de conexión realizando una petición POST con el archivo
	 * proporcionado.
	 *
	 * @param con
	 *            Objeto de conexión.
	 * @param f
	 *            Archivo a enviar.
	 * @throws IOException
	 */
	private void prepararPostConArchivo(HttpURLConnection con, File f)
			throws IOException {
		// Codigos de finalización de linea.
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary is 27 hyphens followed by the current time in ms; a time of 12345 gives
		// "---------------------------12345". On the wire, each part starts with "--" and the
		// boundary.
		String boundary = "---------------------------"
				+ new Date().getTime();

		// Delimitador entre parametros y archivos.
		final String delimiter = lineEnd + twoHyphens + boundary + lineEnd;

		con.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		// Datos de los parametros.
		String parametros = "";

		// Si hay parametros añadirlos a la cabecera.
		if (Parametros != null) {
            Iterator<Map.Entry<String, String>> it = Parametros
                    .entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> par = it.next();

                // Each parameter becomes its own part: delimiter, Content-Disposition with the
                // name, a blank line, then the raw value. Names and values are not escaped.
                parametros += delimiter + "Content-Disposition: form-data; name=\""
                        + par.getKey() + "\"" + lineEnd + lineEnd + par.getValue();
            }
        }

		// The file part always comes after every parameter part. The file bytes follow the blank
		// line that ends this header.
		String cabecera = delimiter
				+ "Content-Disposition: form-data; Content-Type: application/octet-stream; name=\""
				+ CampoArchivo + "\"; filename=\"" + f.getName() + "\""
				+ lineEnd + lineEnd;

		// This must be set before getOutputStream is called.
		con.setDoOutput(true);

		// Enviar la petición.
		DataOutputStream dos = new DataOutputStream(con.getOutputStream());

		if (!parametros.equals("")) {
			dos.write(parametros.getBytes("UTF-8"));
		}

		dos.write(cabecera.getBytes("UTF-8"));

		FileInputStream fis = new FileInputStream(f);
		// Chunks are the smaller of available() and 1024 bytes. The loop stops as soon as a read
		// returns 0 or less, which also happens when available() reports 0.
		int bytesDisponibles = fis.available();
		int maxBufferSize = 1024;
		int bytesBuffer = Math.min(bytesDisponibles, maxBufferSize);

		byte[] buffer = new byte[bytesBuffer];
		int bytesLeidos = fis.read(buffer, 0, bytesBuffer);

		while (bytesLeidos > 0) {
			dos.write(buffer, 0, bytesBuffer);

			bytesDisponibles = fis.available();
			bytesBuffer = Math.min(bytesDisponibles, maxBufferSize);
			bytesLeidos = fis.read(buffer, 0, bytesBuffer);
		}

		fis.close();

		// The body ends with the closing delimiter, the boundary followed by "--".
		dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
		dos.flush();
		dos.close();
	}

	/**
	 * Prepara el objeto de conexión realizando una petición POST con los
	 * parametros proporcionados.
	 *
	 * @param con
	 *            Objeto de conexión.
	 * @throws IOException
	 */
	private void prepararPostConParametros(HttpURLConnection con)
			throws IOException {
		try {
			// Any failure while building or writing the body is only logged at debug level. Enviar
			// then goes on to read the response code.
			String queryString = queryString();

			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(queryString);
			writer.flush();
			writer.close();
			os.close();
		} catch (Exception e) {
            Services.logger().debug("asdf", e.getMessage());
        }
	}

	/**
	 * Prepara la clase con los campos proporcionados.
	 *
     * @param url     			Url.
     * @param parametros 		Parametros.
     * @param cabeceras 		Cabeceras.
     * @param rutaArchivo 		Ruta Archivo.
     * @param campoArchivo  	Campo Archivo.
     * @throws MalformedURLException    Exception.
	 */
	private void preparar(String url, HashMap<String, String> parametros,
			HashMap<String, String> cabeceras, String rutaArchivo, String campoArchivo)
            throws MalformedURLException {
		this.Url = new URL(url);
		this.Parametros = parametros;
		this.Cabeceras = cabeceras;
		this.RutaArchivo = rutaArchivo;
		this.CampoArchivo = campoArchivo;
	}

	/**
	 * Configura la conexión TLS con la comprobación del certificado de la
	 * plataforma.
	 *
	 * @param con
	 *            Objeto de conexión.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private static void setSSL(HttpsURLConnection con)
			throws NoSuchAlgorithmException, KeyManagementException {
		// Null managers select the defaults, so certificates are checked against the platform
		// trust store.
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		con.setSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Genera la cadena con los parametros.
	 *
	 * @return query string
	 */
	private String queryString() {
		// Uri.Builder percent-encodes each key and value. getEncodedQuery returns, for example,
		// "a=1&b=x%20y" with no leading "?".
		Uri.Builder builder = new Uri.Builder();
        Iterator<Map.Entry<String, String>> it = Parametros.entrySet()
                .iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> par = it.next();
            builder.appendQueryParameter(par.getKey(), par.getValue());
        }

		return builder.build().getEncodedQuery();
	}

    /**
     * Convierte un inputStream en String.
     *
     * @param inputStream stream
     * @return El stream como String.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        // readLine drops line terminators and lines are joined without them, so "a\nb" becomes
        // "ab". Bytes are decoded with the default charset.
        StringBuilder b = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                b.append(line);
            }

            // The reader is closed both on success and, below, on failure.
            reader.close();
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                }
            }

            throw e;
        }

        return b.toString();
    }

    /**
     * Convierte un inputStream en un array de bytes.
     *
     * @param data 	stream
     * @return 		El stream como Bytes.
     */
    private static Byte[] readStreamBytes(InputStream data) throws IOException {
        // Reads 1024-byte chunks into boxed Bytes until read returns 0 or -1. The stream is closed
        // either way.
        try {
            List<Byte> bytes = new ArrayList<Byte>();
            byte[] buffer = new byte[1024];
            int length = data.read(buffer, 0, buffer.length);
            while (length > 0) {
                for (int i = 0; i < length; i++) {
                    bytes.add(buffer[i]);
                }

                length = data.read(buffer, 0, buffer.length);
            }

            data.close();
            return bytes.toArray(new Byte[bytes.size()]);
        } catch (IOException e) {
            try {
                data.close();
            } catch (Exception ie) {
            }

            throw e;
        }
    }
}

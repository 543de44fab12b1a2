/*
 * Keeps the app's local SQLite store: the user profile, a queue of push payloads, contacts and
 * groups with a summary of their last message, chat messages, emoticons, sectors and saved payment
 * cards. Nearly every method opens a handle from the helper, runs its queries and closes it, and
 * most public methods are synchronized, so calls on one instance run one at a time. Incoming
 * messages go through guardarMensajes and guardarMensaje. Outgoing ones are queued by
 * mensajeABandejaSalida with id_mensaje 0, read back by getMensajesSalida and given their server
 * id by marcarMensajeEnviado, matched on time_stamp. asignarUltimosMensajes keeps the contact and
 * group summaries current, and the one registered delegate is called after contact or group rows
 * change.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEmpresaOfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoEnviarRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoOfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoPagoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoUbicacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoVideoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each table has no declared key, so rows are matched by explicit id columns, or by SQLite's rowid
 * for push and tarjetas. Every write opens and closes its own handle.
 */
public class DatabaseService extends SQLiteOpenHelper {
	/**
	 * Passed to the helper by callers. onUpgrade runs the steps for each version from oldVersion
	 * up to this one, so the next schema change needs a new `oldVersion < 34` step as well as a
	 * matching change in onCreate.
	 */
	public static final int DATABASE_VERSION = 33;
	public static final String DATABASE_NAME = "pulpi";
    /**
     * Message text that marks a "typing" signal rather than a real message. guardarMensajes,
     * detectarNuevosContactos and asignarUltimosMensajes each treat a message with this exact text
     * separately.
     */
    public static final String ESCRIBIENDO = "__escribiendo";
    /**
     * userHasSetPin compares the stored pin against this value.
     */
    public static final String PINDEFAULT = "TA00";
    /**
     * The single listener told about changes to contacts or groups. setDelegadoCambiosEnContactos
     * replaces it, and every call site checks it for null first.
     */
    private IAction<Void> _delegadoCambiosEnContactos;

	/**
	 * Passes everything straight to SQLiteOpenHelper. The database opens lazily on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseService(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Builds the current schema in one step for a fresh install. It is also called by borrarTodo
	 * after onDelete. Any column added here must also get an ALTER step in onUpgrade, or upgraded
	 * devices will lack it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// perfil ====================
		db.execSQL("CREATE TABLE perfil (id INT, nickname TEXT, hash_pwd TEXT, foto TEXT, nombre TEXT, telefono TEXT, estado TEXT, mail TEXT, push TEXT NULL, push_state INT DEFAULT 0, hash_emoticonos TEXT, hash_sectores TEXT, id_publico INT DEFAULT 1, descubrir INT DEFAULT 1, sonido INT DEFAULT 1, vibrar INT DEFAULT 1, vista_previa INT DEFAULT 1, notificaciones INT DEFAULT 1, version_minima TEXT, global_hash TEXT, ultima_act_contactos INT DEFAULT 0, guardar_en_galeria INT DEFAULT 1, bloquear_app INT DEFAULT 0, pwd_bloqueo TEXT, sonido_reproducir TEXT DEFAULT '1', sonido_bici INT DEFAULT 1, validado INT DEFAULT 0, sectoresSchoolDescargados INT DEFAULT 0, user_school TEXT, pwd_school TEXT, nombre_centro TEXT, ultimas_condiciones INT DEFAULT 0, ultimas_condiciones_aceptadas INT DEFAULT -1, push_caduca INT DEFAULT 0, pais TEXT, codigoArea TEXT, tokenIntranet TEXT, centroIntranet TEXT, version_actual TEXT, versionCondiciones INT DEFAULT 0, condicionesLegales TEXT, condicionesAceptadas INT DEFAULT 0,pin TEXT DEFAULT '\"+this.PINDEFAULT+\"', urlRespuestaBancoFallo TEXT, urlRespuestaBancoOk TEXT);");

		// push ======================
		db.execSQL("CREATE TABLE push (tipo INT, contenido TEXT);");
		
		// contactos ======================
		db.execSQL("CREATE TABLE contactos (id INT, nombre TEXT, id_tokapp TEXT, estado TEXT NULL, foto TEXT NULL, comentario TEXT NULL, telefono TEXT NULL, mail TEXT NULL, hash TEXT, ultimo_mensaje TEXT, ultimo_no_leido INT, ultimo_hora INT DEFAULT 0, bloqueado INT DEFAULT 0, is_empresa INT DEFAULT 0, monologo INT DEFAULT 0);");
		
		// emoticonos ======================
		db.execSQL("CREATE TABLE emoticonos (nombre TEXT, imagen TEXT);");

		// mensajes ======================
		db.execSQL("CREATE TABLE mensajes (id_mensaje INT, id_contacto INT, id_grupo INT, momento TEXT, mensaje TEXT, tipo_adjunto INT, url_adjunto TEXT, miniatura_adjunto TEXT, adjunto_descargado TEXT, nuevo INT DEFAULT 1, destinos TEXT, time_stamp INT, entregado INT, ubicacion TEXT, evento INT DEFAULT 0, nombre_remitente TEXT, leido INT DEFAULT 1);");
		
		// sectores ======================
		db.execSQL("CREATE TABLE sectores (id INT, nombre TEXT, imagen TEXT);");

        // grupos ======================
        db.execSQL("CREATE TABLE grupos (id INT, nombre TEXT, tipo INT, integrantes TEXT, ultimo_mensaje TEXT, ultimo_no_leido INT, ultimo_hora INT DEFAULT 0, propietario INT DEFAULT 0, silencio INT, foto TEXT);");

        // creditcards ========================
        db.execSQL("CREATE TABLE tarjetas (descripcion TEXT, banco TEXT, token TEXT, digitos TEXT, predeterminada INT DEFAULT 0, provider TEXT, gatewayId TEXT);");
	}
	
	/**
	 * Drops all eight tables created by onCreate. Its only caller is borrarTodo, which recreates
	 * them at once. A missing table makes DROP TABLE throw, so the drop and recreate only succeed
	 * when every table exists.
	 */
	private void onDelete(SQLiteDatabase db) {
		
		// perfil ====================
		db.execSQL("DROP TABLE perfil;");

		// push ======================
		db.execSQL("DROP TABLE push;");
		
		// contactos ======================
		db.execSQL("DROP TABLE contactos;");
		
		// emoticonos ======================
		db.execSQL("DROP TABLE emoticonos;");
		
		// mensajes ======================
		db.execSQL("DROP TABLE mensajes;");
		
		// sectores ======================
		db.execSQL("DROP TABLE sectores;");

        // grupos ======================
        db.execSQL("DROP TABLE grupos;");

        // creditcards ========================
        db.execSQL("DROP TABLE tarjetas;");
    }	

	/**
	 * Each `oldVersion < N` block brings the schema to version N. The blocks are not else-if, so a
	 * device on version 5 runs every step from 6 onward in order. Later steps ALTER tables created
	 * by earlier ones, such as grupos (created before 9) and tarjetas (created before 32), so the
	 * order must stay ascending.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 2) {
			db.execSQL("ALTER TABLE contactos ADD COLUMN ultimo_hora INT DEFAULT 0;");
		}
		if(oldVersion < 3) {
			db.execSQL("ALTER TABLE contactos ADD COLUMN id_tokapp TEXT;");
			// Clearing every stored hash makes the next guardarContactoContacto call for each
			// contact take the "data changed" branch, so the new id_tokapp column gets filled.
			db.execSQL("UPDATE contactos SET hash = NULL");
		}
		if(oldVersion < 4) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN ultima_act_contactos INT DEFAULT 0;");
		}
		if(oldVersion < 5) {
			db.execSQL("ALTER TABLE contactos ADD COLUMN bloqueado INT DEFAULT 0;");	
		}
		if(oldVersion < 6) {
			db.execSQL("ALTER TABLE contactos ADD COLUMN is_empresa INT DEFAULT 0;");	
		}
		if(oldVersion < 7) {
			db.execSQL("ALTER TABLE contactos ADD COLUMN monologo INT DEFAULT 0;");	
		}
		if(oldVersion < 8) {
			// Groups get only the first columns here. propietario, silencio and foto come from the
			// later steps, which run in the same upgrade.
			db.execSQL("CREATE TABLE grupos (id INT, nombre TEXT, tipo INT, integrantes TEXT, ultimo_mensaje TEXT, ultimo_no_leido INT, ultimo_hora INT DEFAULT 0);");	
		}
		if(oldVersion < 9) {
			db.execSQL("ALTER TABLE grupos ADD COLUMN propietario INT DEFAULT 0;");
		}
		if(oldVersion < 10) {
			db.execSQL("ALTER TABLE mensajes ADD COLUMN evento INT DEFAULT 0;");
		}
		if(oldVersion < 11) {
			db.execSQL("ALTER TABLE mensajes ADD COLUMN en_camino INT NOT NULL DEFAULT 0;");
		}
		if(oldVersion < 12) {
			db.execSQL("ALTER TABLE mensajes ADD COLUMN nombre_remitente TEXT;");
		}
		if(oldVersion < 13) {
			db.execSQL("ALTER TABLE grupos ADD COLUMN silencio INT;");
		}
		if(oldVersion < 14) {
			db.execSQL("ALTER TABLE grupos ADD COLUMN foto TEXT;");
		}
		if(oldVersion < 15) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN guardar_en_galeria INT DEFAULT 1;");
		}
		if(oldVersion < 16) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN bloquear_app INT DEFAULT 0;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN pwd_bloqueo TEXT;");
		}
		if(oldVersion < 17) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN sonido_reproducir TEXT DEFAULT '1';");
		}
		if(oldVersion < 18) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN sonido_bici INT DEFAULT 1;");
		}
		if(oldVersion < 19) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN validado INT DEFAULT 0;");
		}
		if(oldVersion < 20) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN sectoresSchoolDescargados INT DEFAULT 0;");
		}
		if(oldVersion < 21) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN user_school TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN pwd_school TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN nombre_centro TEXT;");
		}
		if(oldVersion < 22) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN ultimas_condiciones INT DEFAULT 0;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN ultimas_condiciones_aceptadas INT DEFAULT -1;");
		}
		if(oldVersion < 23) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN push_caduca INT DEFAULT 0;");
		}
		if(oldVersion < 24) {
			db.execSQL("ALTER TABLE mensajes ADD COLUMN leido INT DEFAULT 1;");
		}
		if(oldVersion < 25) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN pais TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN codigoArea TEXT;");
		}
		if(oldVersion < 26) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN tokenIntranet TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN centroIntranet TEXT;");
		}
		if(oldVersion < 27) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN version_actual TEXT");
		}
		if(oldVersion < 28) {
			db.execSQL("ALTER TABLE perfil ADD COLUMN versionCondiciones INT DEFAULT 0");
			db.execSQL("ALTER TABLE perfil ADD COLUMN condicionesLegales TEXT");
		}
		if(oldVersion < 30){
			db.execSQL("ALTER TABLE perfil ADD COLUMN condicionesAceptadas INT DEFAULT 0");
		}
		if(oldVersion < 31){
			db.execSQL("ALTER TABLE perfil ADD COLUMN pin TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN urlRespuestaBancoFallo TEXT;");
			db.execSQL("ALTER TABLE perfil ADD COLUMN urlRespuestaBancoOk TEXT;");
			// This table has an id column that the onCreate version lacks. Cards are read and
			// written only through SQLite's rowid, so both shapes behave the same.
			db.execSQL("CREATE TABLE tarjetas (id INT, descripcion TEXT, token TEXT, digitos TEXT, predeterminada INT DEFAULT 0);");
		}
		if(oldVersion < 32) {
			db.execSQL("ALTER TABLE tarjetas ADD COLUMN banco TEXT;");
		}
		if(oldVersion < 33) {
			db.execSQL("ALTER TABLE tarjetas ADD COLUMN provider TEXT;");
			db.execSQL("ALTER TABLE tarjetas ADD COLUMN gatewayId TEXT;");
		}
	}

	/**
	 * Returns the first profile row with a non-zero id. With no such row it returns a fresh
	 * PerfilModel. The cursor indexes refer to positions in the projection array, not to table
	 * columns: index 21 is guardar_en_galeria and 42 to 44 are pin and the two bank response URLs.
	 * Errors are logged and rethrown.
	 */
	public synchronized PerfilModel getPerfil() throws Exception {
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// Inserting a column into this projection shifts every later index used below, so the
			// constructor call and the assignments must be renumbered with it.
			Cursor cursor = db.query("perfil", new String[] { "id", "nickname", "nombre", "hash_pwd", "estado", "telefono", "mail", "push", "push_state", "hash_emoticonos", "hash_sectores", "id_publico", "descubrir", "sonido", "vibrar", "vista_previa", "notificaciones", "global_hash", "version_minima", "ultima_act_contactos", "foto", "guardar_en_galeria", "bloquear_app", "pwd_bloqueo", "sonido_reproducir", "sonido_bici", "validado", "sectoresSchoolDescargados", "user_school", "pwd_school", "nombre_centro", "ultimas_condiciones", "ultimas_condiciones_aceptadas", "push_caduca", "pais", "codigoArea", "tokenIntranet", "centroIntranet", "version_actual", "versionCondiciones", "condicionesLegales", "condicionesAceptadas", "pin", "urlRespuestaBancoFallo", "urlRespuestaBancoOk" }, "id<>0", null, null, null, null, null);
			// An empty result drops through to the empty-model return below.
			if(cursor.getCount() != 0) {
				if(cursor.moveToFirst()) {
					// The constructor takes a mix of positions. Booleans are stored as INT and
					// turned true only for the value 1, so 0 and NULL both give false.
					PerfilModel perfil = new PerfilModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10), cursor.getInt(11) == 1, cursor.getInt(12) == 1, cursor.getInt(13) == 1, cursor.getInt(14) == 1, cursor.getInt(15) == 1, cursor.getInt(16) == 1, cursor.getString(17), cursor.getInt(21) == 1,cursor.getString(42),cursor.getString(43),cursor.getString(44));
					perfil.versionMinima = cursor.getString(18);
					perfil.versionActual = cursor.getString(38);
					perfil.ultimaActualizacionContactos = cursor.getLong(19);
					perfil.foto = cursor.getString(20);
					perfil.bloquearApp = cursor.getInt(22);
					perfil.pwdBloqueo = cursor.getString(23);
					perfil.sonido = cursor.getString(24);
					perfil.sonido_bici = cursor.getInt(25) == 1;
					perfil.validado = cursor.getInt(26);
					perfil.sectoresSchoolDescargados = cursor.getInt(27);
					perfil.userSchool = cursor.getString(28);
					perfil.pwdSchool = cursor.getString(29);
					perfil.nombreCentro = cursor.getString(30);
					perfil.ultimasCondiciones = cursor.getInt(31);
					perfil.ultimasCondicionesAceptadas = cursor.getInt(32);
					perfil.push_caduca = cursor.getInt(33);
					perfil.pais = cursor.getString(34);
					perfil.codigoArea = cursor.getString(35);
					perfil.tokenIntranet = cursor.getString(36);
					perfil.centroIntranet = cursor.getString(37);
					perfil.versionCondiciones = cursor.getInt(39);
					perfil.condicionesLegales = cursor.getString(40);
					perfil.condicionesAceptadas = cursor.getInt(41);

					cursor.close();
					db.close();
					return perfil;
				}
			}
			cursor.close();
			db.close();
			// Callers such as persistePerfil and checkPin read this result's id and pin to mean
			// "no stored profile".
			return new PerfilModel();
		} catch(Exception e) {
			Services.logger().registrarExcepcion(e);
			if (db != null) {
				db.close();
			}
			throw e;
		}
	}
	
	/**
	 * A profile with id 0 is not written. getPerfil decides between update and insert, and the row
	 * id is set only on insert. hash_sectores is not written here.
	 * Failures are logged and swallowed.
	 */
	public synchronized void persistePerfil(PerfilModel perfil) {
		// A literal "null" string photo is normalised to a real null before it is written.
		if (perfil.foto != null) {
			if(perfil.foto.equals("null")) {
				perfil.foto = null;
			}
		}
			
		SQLiteDatabase db = null;
		try {
			if(perfil.id == 0)
				return;
            // Reads the stored profile first to choose between update and insert. getPerfil opens
            // and closes its own handle before the writable one below is opened. If it throws, the
            // exception is logged in the catch below and nothing is written.
            PerfilModel oldPerfil = getPerfil();

			db = getWritableDatabase();
			ContentValues values = new ContentValues();

			// nickname, hash_pwd
            values.put("nickname", perfil.nick);
            values.put("hash_pwd", perfil.pwdHash);

			// resto de info
            values.put("nombre", perfil.nombre);
            values.put("telefono", perfil.telefono);
            values.put("estado", perfil.estado);
			values.put("mail", perfil.mail);
            values.put("push", perfil.push);
            values.put("push_state", perfil.push_state);
            values.put("hash_emoticonos", perfil.hash_emoticonos);
            values.put("id_publico", perfil.idPublico ? 1 : 0);
			values.put("descubrir", perfil.descubrir ? 1 : 0);
			values.put("sonido", perfil.sonidoEnNotificacion ? 1 : 0);
			values.put("vibrar", perfil.vibracionEnNotificacion ? 1 : 0);
			values.put("vista_previa", perfil.vistaPreviaMensaje ? 1 : 0);
			values.put("notificaciones", perfil.notificaciones ? 1 : 0);
			values.put("version_minima", perfil.versionMinima);
			values.put("version_actual", perfil.versionActual);
			values.put("global_hash", perfil.globalHash);
			values.put("ultima_act_contactos", perfil.ultimaActualizacionContactos);
			values.put("foto", perfil.foto);
			values.put("guardar_en_galeria", perfil.guardarEnGaleria ? 1 : 0);
			values.put("bloquear_app", perfil.bloquearApp);
			values.put("pwd_bloqueo", perfil.pwdBloqueo);
			values.put("sonido_reproducir", perfil.sonido);
			values.put("sonido_bici", perfil.sonido_bici ? 1 : 0);
			values.put("validado", perfil.validado);
			values.put("sectoresSchoolDescargados", perfil.sectoresSchoolDescargados);
			values.put("user_school", perfil.userSchool);
			values.put("pwd_school", perfil.pwdSchool);
			values.put("tokenIntranet", perfil.tokenIntranet);
			values.put("centroIntranet", perfil.centroIntranet);
			values.put("nombre_centro", perfil.nombreCentro);
			values.put("ultimas_condiciones", perfil.ultimasCondiciones);
			values.put("ultimas_condiciones_aceptadas", perfil.ultimasCondicionesAceptadas);
			values.put("versionCondiciones",perfil.versionCondiciones);
			values.put("condicionesLegales",perfil.condicionesLegales);
			values.put("condicionesAceptadas",perfil.condicionesAceptadas);
			values.put("push_caduca", perfil.push_caduca);
			values.put("pais", perfil.pais);
			values.put("codigoArea", perfil.codigoArea);
			values.put("pin", perfil.pin);
			values.put("urlRespuestaBancoFallo", perfil.urlRespuestaBancoFallo);
			values.put("urlRespuestaBancoOk", perfil.urlRespuestaBancoOk);


            // The update is keyed on the incoming perfil.id. A stored row under a different id
            // matches nothing and stays as it was.
            if (oldPerfil.id != 0) {
                db.update("perfil", values, "id=?", new String[]{perfil.id + ""});
            } else {
                values.put("id", perfil.id);
                db.insert("perfil", null, values);
            }
			db.close();
		} catch(Exception e) {
			Services.logger().registrarExcepcion(e);
			if (db != null) {
				db.close();
			}
		}
	}

    /**
     * Writes only push and push_state on the row with the profile's id and leaves every other
     * profile column untouched. Errors close the handle and are rethrown.
     */
    public synchronized void guardarEstadoPush(PerfilModel perfil) throws Exception {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("push", perfil.push);
            values.put("push_state", perfil.push_state);

            db.update("perfil", values, "id=?", new String[]{perfil.id + ""});
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            throw e;
        }
    }

    /**
     * Appends a payload to the push queue. Rows get increasing rowids, which popMensajePush uses
     * for first-in, first-out order within each tipo.
     */
    public synchronized void registrarMensajePush(int tipo, String contenido) throws Exception {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("tipo", tipo);
            values.put("contenido", contenido);

            db.insert("push", null, values);
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            throw e;
        }
    }

    /**
     * Takes the oldest queued payload of one tipo: it reads the lowest rowid, closes the read
     * handle, then opens a writable handle and deletes that rowid. Returns null when nothing of
     * that tipo is queued.
     */
    public synchronized PushModel popMensajePush(int tipo) throws Exception {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("push", new String[] { "contenido", "rowid" }, "tipo=?", new String[] { tipo + "" }, null, null, "rowid");

            if (cursor.moveToFirst()) {
                // The rowid is captured before the cursor is closed, because the delete runs after
                // the read handle is gone.
                String[] whereArgs = new String[] { cursor.getInt(1) + "" };
                PushModel push = new PushModel(tipo, cursor.getString(0));
                cursor.close();
                db.close();

                db = getWritableDatabase();
                db.delete("push", "rowid=?", whereArgs);

                cursor.close();
                db.close();
                return push;
            }
            cursor.close();
            db.close();
            return null;
        } catch(Exception e) {
            if (db != null)
                db.close();
            throw e;
        }
    }

	/**
	 * A non-zero tipoGrupo means the model is a group and goes to the grupos table. Zero goes to
	 * contactos.
	 */
	public synchronized void guardarContacto(ContactoModel contacto) throws Exception {
        if(contacto.tipoGrupo != 0)
            guardarContactoGrupo(contacto);
        else
            guardarContactoContacto(contacto);
    }

    /**
     * Upserts a group by id. An existing row gets its name, type, members, photo and, when the
     * model has one, last-message time. propietario is written only on insert. Both branches call
     * the contacts delegate. Errors close the handle and are rethrown.
     */
    private void guardarContactoGrupo(ContactoModel grupo) throws Exception {
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("grupos", new String[] {"nombre"}, "id=?", new String[] {"" + grupo.id}, null, null, "id");

            if (cursor.moveToFirst()) {
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("nombre", grupo.nombre);
                values.put("tipo", grupo.tipoGrupo);
                // Members are stored as the model's string form. getGrupos turns them back with
                // setIntegrantesFromString.
                values.put("integrantes", grupo.integrantesToString());
                values.put("foto", grupo.foto);
                if (grupo.horaUltimoMensaje != null)
                    values.put("ultimo_hora", grupo.horaUltimoMensaje.getTime());

                String[] whereArgs = new String[] { grupo.id + "" };
                db = getWritableDatabase();
                db.update("grupos", values, "id=?", whereArgs);
                db.close();

                if (_delegadoCambiosEnContactos != null)
                    _delegadoCambiosEnContactos.Do(null);
            } else {
                cursor.close();
                db.close();

                db = getWritableDatabase();
                ContentValues values = new ContentValues();

                values.put("id", grupo.id);
                values.put("tipo", grupo.tipoGrupo);
                values.put("nombre", grupo.nombre);
                values.put("integrantes", grupo.integrantesToString());
                values.put("propietario", grupo.propietarioGrupo? 1 : 0);
                values.put("foto", grupo.foto);
                db.insert("grupos", null, values);
                db.close();

                if (_delegadoCambiosEnContactos != null)
                    _delegadoCambiosEnContactos.Do(null);
            }
        } catch (Exception ex) {
            if (db != null)
                db.close();

            throw ex;
        }
    }

	/**
	 * Upserts a contact by id. The stored hash decides how much is overwritten: an equal hash
	 * keeps the stored data, and a different or null hash takes the server's fields. Local state
	 * (the last-message summary, the unread flag, and the name when the user renamed the contact)
	 * is carried into the model so the row keeps it either way.
	 */
	private void guardarContactoContacto(ContactoModel contacto) throws Exception {
		SQLiteDatabase db = null;

		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("contactos", new String[] {"hash", "comentario", "ultimo_mensaje", "ultimo_no_leido", "mail", "telefono", "nombre", "is_empresa","monologo"}, "id=?", new String[] {"" + contacto.id}, null, null, "id");
			
			if (cursor.moveToFirst()) {
				String hash = cursor.getString(0);
				String comentario = cursor.getString(1);
				String ultimoMensaje = cursor.getString(2);
				boolean ultimoNoLeido = cursor.getInt(3) == 1;
				String mail  = cursor.getString(4);
				String telefono = cursor.getString(5);
				String nombre = cursor.getString(6);

				cursor.close();
				db.close();

				ContentValues values = new ContentValues();
				// Same hash: nothing from the server changed. The model takes the stored name and
				// summary so the caller sees local values, and only comentario, the summary,
				// id_tokapp and bloqueado are written.
				if (hash != null && hash.equals(contacto.hash)) {
					contacto.nombre = nombre;
					contacto.ultimoMensaje = ultimoMensaje;
					contacto.ultimoNoLeido = ultimoNoLeido;
				} else {
					// Missing mail or phone in the incoming data keeps the stored value rather
					// than erasing it.
					if (contacto.mail == null)
						contacto.mail = mail;
					if (contacto.telefono == null)
						contacto.telefono = telefono;

					String comentarioPorDefecto = contacto.getNombre();
					if (comentario != null) {
						// The stored name is overwritten only while it still equals the stored
						// comentario, meaning the user never renamed the contact. Example: stored
						// nombre "Ana" with comentario "Ana" and a new getNombre() of "Ana P."
						// gives nombre "Ana P.". A stored nombre "Mom" with comentario "Ana" is
						// kept.
						if (comentario.equals(nombre)) {
							values.put("nombre", comentarioPorDefecto);
						}
					}

					values.put("telefono", contacto.telefono);
					values.put("mail", contacto.mail);
					values.put("estado", contacto.estado);
					values.put("foto", contacto.foto);
					values.put("hash", contacto.hash);

					// comentario always tracks the server-derived name, so on the next call it can
					// again tell an untouched name from a user-edited one.
					contacto.comentario = comentarioPorDefecto;
					contacto.ultimoMensaje = ultimoMensaje;
					contacto.ultimoNoLeido = ultimoNoLeido;
				}
				
				values.put("comentario", contacto.comentario);
				values.put("ultimo_mensaje", contacto.ultimoMensaje);
				values.put("ultimo_no_leido", contacto.ultimoNoLeido ? 1 : 0);
				values.put("id_tokapp", contacto.idTokapp);
				values.put("bloqueado", contacto.bloqueado ? 1 : 0);

				String[] whereArgs = new String[] { contacto.id + "" };
				db = getWritableDatabase();
				db.update("contactos", values, "id=?", whereArgs);
				db.close();

				if (_delegadoCambiosEnContactos != null)
					_delegadoCambiosEnContactos.Do(null);
			} else {
				cursor.close();
				db.close();
				db = getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("id", contacto.id);
				values.put("nombre", contacto.getNombre());
				values.put("id_tokapp", contacto.idTokapp);
				values.put("estado", contacto.estado);
				values.put("foto", contacto.foto);
				values.put("comentario", contacto.comentario);
				values.put("telefono", contacto.telefono);
				values.put("mail", contacto.mail);
				values.put("hash", contacto.hash);
				values.put("bloqueado", contacto.bloqueado ? 1 : 0);
				if(contacto.isEmpresa) {
					values.put("is_empresa", 1);
				}else{
					values.put("is_empresa", 0);
				}
				if(contacto.monologo){
					values.put("monologo", 1);
				}else{
					values.put("monologo", 0);
				}

				db.insert("contactos", null, values);
				db.close();

				if (_delegadoCambiosEnContactos != null)
					_delegadoCambiosEnContactos.Do(null);
			}
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			throw e;
		}
	}
	
	/**
	 * Deletes one contact or group by id, chosen by whether idGrupo is zero. Before that it
	 * removes every group row whose tipo is 0 or NULL. Its messages stay in the mensajes table.
	 */
	public synchronized void eliminarContacto(int id, int idGrupo) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String[] whereArgs = new String[] { id + "" };
			String tabla = idGrupo == 0 ? "contactos" : "grupos";

			db.delete("grupos", "tipo=0 OR tipo IS NULL", null);
			db.delete(tabla, "id=?", whereArgs);
			db.close();

			if (_delegadoCambiosEnContactos != null)
				_delegadoCambiosEnContactos.Do(null);
		} catch(Exception e) {
			if (db != null)
				db.close();
			throw e;
		}
    }

    /**
     * Removes groups with tipo 0 or NULL, then every contact, company ones included, whose
     * last-message summary is NULL or empty.
     */
    public synchronized void eliminarContactosSinMensajes() throws Exception {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("grupos", "tipo=0 OR tipo IS NULL", null);
            db.delete("contactos", "ultimo_mensaje IS NULL OR ultimo_mensaje=''", null);
            db.close();

            if (_delegadoCambiosEnContactos != null)
                _delegadoCambiosEnContactos.Do(null);
        } catch(Exception e) {
            if (db != null)
                db.close();
            throw e;
        }
    }

    public synchronized void bloquearContacto(int id, boolean block) throws Exception {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("bloqueado", block ? 1 : 0);

            db.update("contactos", values, "id=?", new String[] { id + "" });
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            throw e;
        }
    }
	
	/**
	 * Companies only (is_empresa = 1), ordered by name ignoring case.
	 */
	public synchronized ArrayList<ContactoModel> getContactosEmpresa() {
		return getContactos(0,false, true);
	}
	
	/**
	 * Non-company contacts, plus every group when the flag is true, merged and then sorted by name
	 * ignoring case. The SQL order cannot be reused because two result sets are joined.
	 */
	public synchronized ArrayList<ContactoModel> getContactos(boolean soloAgenda_conGrupos) {
		ArrayList<ContactoModel> contactos = getContactos(0,false, false);
		
		if(soloAgenda_conGrupos) {
			ArrayList<ContactoModel> grupos = getGrupos(0, false);
			contactos.addAll(grupos);
		}
		
		class NombreComp implements Comparator<ContactoModel> {

			@Override
			public int compare(ContactoModel a1, ContactoModel a2) {
				// Null models or names sort before named ones.
				if(a1 == null || a1.nombre == null)
					return -1;
				if (a2 == null || a2.nombre == null)
					return 1;
				return a1.nombre.compareToIgnoreCase(a2.nombre);
			}
			
		}
		
		Collections.sort(contactos, new NombreComp());

		return contactos;
	}

    /**
     * With an id it fetches that one group. With id 0 it fetches all groups, or only those with a
     * last message when soloConMensaje is set; in that case they come newest first. Errors are
     * logged, and the groups read so far are returned.
     */
    private ArrayList<ContactoModel> getGrupos(int id, boolean soloConMensaje) {
        ArrayList<ContactoModel> contactos = new ArrayList<ContactoModel>();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            String[] columns = new String[] {"id", "nombre", "tipo", "ultimo_mensaje", "ultimo_no_leido", "ultimo_hora", "integrantes", "propietario", "foto"};
            String[] args = new String[] { "" + id };
            // `ultimo_mensaje NOT NULL` is SQLite's postfix form of IS NOT NULL.
            String where = id != 0 ? "id=?" : (soloConMensaje ? "ultimo_mensaje NOT NULL" : null);
            String order = soloConMensaje ? "ultimo_hora DESC, nombre COLLATE NOCASE ASC" : "nombre COLLATE NOCASE ASC";
            // With id 0 the where clause has no placeholder, so the argument array must be null;
            // otherwise SQLite rejects the unused binding.
            if(id == 0)
                args = null;
            Cursor cursor = db.query("grupos", columns, where, args, null, null, order);

            if (cursor.moveToFirst()) {
                do {
                    ContactoModel contacto = new ContactoModel();
                    contacto.id = cursor.getInt(0);
                    contacto.nombre = cursor.getString(1);
                    contacto.tipoGrupo = cursor.getInt(2);
                    contacto.ultimoMensaje = cursor.getString(3);
                    contacto.ultimoNoLeido = cursor.getInt(4) == 1;
                    contacto.setUltimoHora(cursor.getLong(5));
                    contacto.setIntegrantesFromString(cursor.getString(6));
                    contacto.propietarioGrupo = cursor.getInt(7) == 1;
                    contacto.foto = cursor.getString(8);
                    contactos.add(contacto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            Services.logger().registrarExcepcion(e);
        }
        return contactos;
    }
	
	/**
	 * The where clause is picked in this order: a non-zero id wins, then esEmpresa, then
	 * soloConMensaje, else all non-company contacts. Example: (0, true, false) gives
	 * "ultimo_mensaje NOT NULL", which includes companies. (0, false, false) gives "is_empresa =
	 * 0". Errors are logged, and the contacts read so far are returned.
	 */
	private synchronized ArrayList<ContactoModel> getContactos(int id, boolean soloConMensaje, boolean esEmpresa) {
		ArrayList<ContactoModel> contactos = new ArrayList<ContactoModel>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			String[] columns = new String[] {"id", "nombre", "estado", "foto", "comentario", "telefono", "mail", "hash", "ultimo_mensaje", "ultimo_no_leido", "ultimo_hora", "id_tokapp", "bloqueado","is_empresa","monologo"};
			String where = id != 0 ? "id=?" : ((soloConMensaje || esEmpresa) ? (esEmpresa ? "is_empresa = 1" : "ultimo_mensaje NOT NULL") : "is_empresa = 0");
			String[] args = new String[] { "" + id };
			String order = soloConMensaje ? "ultimo_hora DESC, nombre COLLATE NOCASE ASC" : "nombre COLLATE NOCASE ASC";
            if(id == 0)
				args = null;
			Cursor cursor = db.query("contactos", columns, where, args, null, null, order);

			if (cursor.moveToFirst()) {
				do {
					ContactoModel contacto = new ContactoModel();
					contacto.id = cursor.getInt(0);
					contacto.nombre = cursor.getString(1);
					contacto.estado = cursor.getString(2);
					contacto.foto = cursor.getString(3);
					contacto.comentario = cursor.getString(4);
					contacto.telefono = cursor.getString(5);
					contacto.mail = cursor.getString(6);
					contacto.hash = cursor.getString(7);
					contacto.ultimoMensaje = cursor.getString(8);
					contacto.ultimoNoLeido = cursor.getInt(9) == 1;
					contacto.setUltimoHora(cursor.getLong(10));
					contacto.idTokapp = cursor.getString(11);
					contacto.bloqueado = cursor.getInt(12) == 1;
					contacto.isEmpresa = cursor.getInt(13) == 1;
					contacto.monologo = cursor.getInt(14) == 1;
					contactos.add(contacto);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return contactos;
	}

	/**
	 * Looks up an emoticon image by its stored name. If several rows share a name, the last one
	 * read wins. Returns null when there is none or on error.
	 */
	public synchronized String getEmoticono(String nombre) {
		String imagen = null;

		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("emoticonos", new String[] { "imagen" }, "nombre=?", new String[] { nombre }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					imagen = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return imagen;
	}
	
	/**
	 * Replaces the whole emoticon table with the given map, so an empty map leaves it empty. Each
	 * value must be a String, or the cast fails and the rest of the insert is abandoned after
	 * logging.
	 */
	public synchronized void guardarTabla(ContentValues contentValues) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			db.delete("emoticonos", null, null);
			for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
				String nombre = entry.getKey();
				String imagen = (String)entry.getValue();

				ContentValues values = new ContentValues();
				values.put("nombre", StringEscapeUtils.unescapeJava(nombre.replace("U+", "\\u").replace(".png", "")));
				values.put("imagen", imagen);

				db.insert("emoticonos", null, values);
			}
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		} 
	}

	/**
	 * Stores a batch of received messages and, when asked, acknowledges them to the web service.
	 * Only messages that were stored, or that are typing signals, are acknowledged. A message
	 * whose store failed is left out of the acknowledgement.
	 */
	public synchronized void guardarMensajes(ArrayList<MensajeChatModel> mensajes, boolean confirmarRecepcion) {
		ArrayList<Integer> idMensajes = new ArrayList<Integer>();

		for (MensajeChatModel mensaje : mensajes) {
            if (!mensaje.mensaje.equals(ESCRIBIENDO)) {
                if (guardarMensaje(mensaje))
				    idMensajes.add(mensaje.idMensaje);
            } else {
                // Typing signals are never stored, but they are acknowledged and forwarded to the
                // chat service for the sender.
                idMensajes.add(mensaje.idMensaje);
                Services.chat().notificarEscribiendo(mensaje.idContacto);
            }
		}

		if (confirmarRecepcion) {
			WebServiceServices.Web().marcarMensajesRecibidos(idMensajes);
		}
	}

	/**
	 * Inserts one message unless a row with the same id_mensaje exists. A duplicate is skipped yet
	 * still returns true. The chat service is notified of the message before the duplicate check,
	 * and of the unread-count change after any path that reaches the end. Returns false only when
	 * an exception was logged.
	 */
	public synchronized boolean guardarMensaje(MensajeChatModel mensaje) {
		SQLiteDatabase db = null;
		try {
			Services.chat().NotificarNuevoMensaje(mensaje);
            MensajeChatEnvioModel mensajeBandejaSalida = mensaje instanceof MensajeChatEnvioModel ? (MensajeChatEnvioModel)mensaje : null;
            MensajeChatEventoModel mensajeEventoModel = mensaje instanceof MensajeChatEventoModel ? (MensajeChatEventoModel)mensaje : null;
            db = getReadableDatabase();
			Cursor cursor = db.query("mensajes", new String[] { "id_mensaje" }, "id_mensaje=?", new String[] { "" + mensaje.idMensaje }, null, null, null);
			if (!cursor.moveToFirst()) {
				cursor.close();
				db.close();

				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id_mensaje", mensaje.idMensaje);
				values.put("id_contacto", mensaje.idContacto);
				values.put("id_grupo", mensaje.idGrupo);
				// The moment is stored as text. Ordering by momento elsewhere depends on
				// momentoToString giving sortable text.
				values.put("momento", mensaje.momentoToString());
				values.put("mensaje", mensaje.mensaje);
				values.put("tipo_adjunto", mensaje.tipoAdjunto);
				values.put("url_adjunto", mensaje.urlAdjunto);
				values.put("miniatura_adjunto", mensaje.miniatura);
				values.put("adjunto_descargado", mensaje.adjunto_descargado);
				values.put("nombre_remitente", mensaje.nombreRemitente);

				if(mensajeEventoModel != null)
					values.put("evento", 1);

				// Sent messages are stored as already read, with their destinations and timestamp.
				// Received ones start undelivered and unread, and getMensajesSinLeer counts them
				// through leido = 0.
				if (mensajeBandejaSalida != null) {
					values.put("destinos", mensajeBandejaSalida.destinosString());
					values.put("time_stamp", mensajeBandejaSalida.timeStamp);
					values.put("entregado", mensajeBandejaSalida.entregado ? 1 : 0);
                    values.put("leido", 1);
				} else {
					values.put("entregado", 0);
                    values.put("leido", 0);
				}

				// The ubicacion column carries each attachment's reference: a position string, an
				// offer id, or a uri. setAdjunto reverses this according to tipo_adjunto, so each
				// new attachment type needs a matching branch in both places.
				if (mensaje.adjunto instanceof AdjuntoUbicacionModel) {
					AdjuntoUbicacionModel adjuntoUbicacion = (AdjuntoUbicacionModel)mensaje.adjunto;
					values.put("ubicacion", adjuntoUbicacion.posicion.toString());
				} else if (mensaje.adjunto instanceof AdjuntoEmpresaOfertaModel) {
					AdjuntoEmpresaOfertaModel adjuntoOferta = (AdjuntoEmpresaOfertaModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoOferta.id + "");
				} else if (mensaje.adjunto instanceof AdjuntoImagenModel) {
					AdjuntoImagenModel adjuntoImagen = (AdjuntoImagenModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoImagen.uri);
				}else if (mensaje.adjunto instanceof AdjuntoVideoModel) {
					AdjuntoVideoModel adjuntoVideo = (AdjuntoVideoModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoVideo.uri);
				}else if(mensaje.adjunto instanceof AdjuntoRespuestaModel){
					AdjuntoRespuestaModel adjuntoRespuesta = (AdjuntoRespuestaModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoRespuesta.uri);
				}else if(mensaje.adjunto instanceof AdjuntoImagenRespuestaModel){
					AdjuntoImagenRespuestaModel adjuntoImagenRespuesta = (AdjuntoImagenRespuestaModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoImagenRespuesta.uri);
				}else if(mensaje.adjunto instanceof AdjuntoPagoModel){
					AdjuntoPagoModel adjuntoPago = (AdjuntoPagoModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoPago.uri);
				}
				db.insert("mensajes", null, values);

				// A received message from a known contact raises that contact's unread flag, which
				// the unread count requires alongside the message's own leido = 0.
				if (!(mensaje instanceof MensajeChatEnvioModel) && mensaje.idContacto != 0) {
					ContentValues values2 = new ContentValues();
					values2.put("ultimo_no_leido", 1);
					db.update("contactos", values2, "id = ?", new String[] { mensaje.idContacto + "" });
				}
			} else
				cursor.close();
			db.close();

			Services.chat().NotificarCambioMensajesSinLeer();
			return true;
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return false;
	}

	/**
	 * Points a message at its downloaded attachment and clears adjunto_descargado to "". Returns
	 * false on any error, including unparsable JSON.
	 */
	public synchronized boolean actualizarAdjuntoMensaje(String uriAdjunto, int idMensaje) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// An image that asks for an answer keeps its question: only the JSON's ubicacion changes.
			Cursor cursor = db.query("mensajes", new String[] { "ubicacion" }, "id_mensaje=? AND tipo_adjunto=21", new String[] { "" + idMensaje }, null, null, null);
			if (cursor.moveToFirst())
				uriAdjunto = new JSONObject(cursor.getString(0)).put("ubicacion", uriAdjunto).toString();
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("ubicacion", uriAdjunto);
			values.put("adjunto_descargado", "");
			db.update("mensajes", values, "id_mensaje=?", new String[] { "" + idMensaje });
			db.close();
			return true;
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return false;
	}

	public synchronized void actualizarTipoAdjuntoMensaje(int idMensaje, int tipoAdjunto) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("tipo_adjunto", tipoAdjunto);
			db.update("mensajes", values, "id_mensaje=?", new String[] { "" + idMensaje });
			db.close();
		}catch (Exception e){
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	public synchronized void editaTextoMensaje(int idMensaje, String mensaje) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("mensaje", mensaje);
			db.update("mensajes", values, "id_mensaje=?", new String[] { "" + idMensaje });
			db.close();
		}catch (Exception e){
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Queues an outgoing message. id_mensaje and id_contacto are both 0, which is how
	 * getMensajesSalida finds it and how getMensajes treats it as sent. The message's momento is
	 * set to now on the caller's object too. time_stamp is the key later used to find the row.
	 */
	public synchronized void mensajeABandejaSalida(MensajeChatEnvioModel mensaje) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("id_mensaje", 0);
			values.put("id_contacto", 0);
			mensaje.momento = ApplicationService.getNow();
			values.put("momento", mensaje.momentoToString());

			values.put("destinos", mensaje.destinosString());
			values.put("id_grupo", mensaje.idGrupo);
			values.put("mensaje", mensaje.mensaje);
			values.put("time_stamp", mensaje.timeStamp);
			values.put("tipo_adjunto", mensaje.tipoAdjunto);
			values.put("adjunto_descargado", "");

			// The attachment types here differ from guardarMensaje's list: the reply-sending
			// attachment is stored, while payment and image-reply ones are not.
			if(mensaje.adjunto != null) {
				if (mensaje.adjunto instanceof AdjuntoUbicacionModel) {
					AdjuntoUbicacionModel adjuntoUbicacion = (AdjuntoUbicacionModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoUbicacion.posicion.toString());
				} else if (mensaje.adjunto instanceof AdjuntoEmpresaOfertaModel) {
					AdjuntoEmpresaOfertaModel adjuntoOferta = (AdjuntoEmpresaOfertaModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoOferta.id + "");
				} else if (mensaje.adjunto instanceof AdjuntoImagenModel) {
					AdjuntoImagenModel adjuntoImagen = (AdjuntoImagenModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoImagen.uri);
				} else if (mensaje.adjunto instanceof AdjuntoVideoModel) {
					AdjuntoVideoModel adjuntoVideo = (AdjuntoVideoModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoVideo.uri);
				}else if(mensaje.adjunto instanceof AdjuntoEnviarRespuestaModel){
					AdjuntoEnviarRespuestaModel adjuntoRespuesta = (AdjuntoEnviarRespuestaModel) mensaje.adjunto;
					values.put("ubicacion", adjuntoRespuesta.uri);
				}

			}
			db.insert("mensajes", null, values);
			db.close();
		}catch (Exception e){
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

    /**
     * Reads the outbox (id_mensaje 0), oldest time_stamp first. It skips any message the chat
     * service reports as already being sent, checked by timeStamp alone, which is the only field
     * set before the check.
     */
    public synchronized ArrayList<MensajeChatEnvioModel> getMensajesSalida() {
        ArrayList<MensajeChatEnvioModel> mensajes = new ArrayList<MensajeChatEnvioModel>();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("mensajes", new String[] {"destinos", "id_grupo", "mensaje", "tipo_adjunto", "id_mensaje", "time_stamp", "ubicacion"}, "id_mensaje=0", null, null, null, "time_stamp");

            if (cursor.moveToFirst()) {
                do {
                    MensajeChatEnvioModel mensaje = new MensajeChatEnvioModel();
                    mensaje.timeStamp = cursor.getLong(5);
                    if (!Services.chat().estaEnviandoMensaje(mensaje)) {
                        mensaje.setDestinosFromString(cursor.getString(0));
                        mensaje.idGrupo = cursor.getInt(1);
                        mensaje.mensaje = cursor.getString(2);
                        mensaje.tipoAdjunto = cursor.getInt(3);
                        // salidaId gets id_mensaje, which the where clause fixes at 0 for every
                        // row returned.
                        mensaje.salidaId = cursor.getInt(4);

                        if (!cursor.isNull(6) && !cursor.getString(6).equals("")) {
                            setAdjunto(mensaje, cursor.getString(6));
                        }

                        mensajes.add(mensaje);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            Services.logger().registrarExcepcion(e);
        }
        return mensajes;
    }

    /**
     * Notifies the message model first, then finds the outbox row by time_stamp and writes the
     * server id and moment. The non-zero id takes it out of the id_mensaje=0 outbox. Rows sharing
     * the same time_stamp are all updated.
     */
    public synchronized void marcarMensajeEnviado(MensajeChatEnvioModel mensaje) {
        SQLiteDatabase db = null;
        try {
            MensajeChatEnvioModel.notificarEnviado(mensaje);
            db = getWritableDatabase();

            String[] whereArgs = new String[] { mensaje.timeStamp + "" };
            ContentValues values = new ContentValues();
            values.put("id_mensaje", mensaje.idMensaje);
            values.put("momento", mensaje.momentoToString());

            db.update("mensajes", values, "time_stamp=?", whereArgs);
            Services.chat().setMensajeEnviado(mensaje);
        } catch(Exception e) {
            if (db != null)
                db.close();
            Services.logger().registrarExcepcion(e);
        }
    }

    /**
     * Returns the smallest id_mensaje still unread in one conversation, or 0 when all are read.
     * For a group the id argument holds the group id, because it is bound to the id_grupo
     * placeholder.
     */
    private int primeroSinLeer(SQLiteDatabase db, int id, int idGrupo) {
        String where = idGrupo > 0 ? "id_grupo = ?" : "id_contacto = ? AND id_grupo = 0";
        Cursor cursorSinLeer = db.query("mensajes", new String[]{"id_mensaje"}, where + " AND leido = 0", new String[]{id + ""}, null, null, "id_mensaje ASC");
        int resultado = 0;
        if(cursorSinLeer.moveToFirst())
            resultado = cursorSinLeer.getInt(0);
        cursorSinLeer.close();
        return resultado;
    }

	/**
	 * Loads one conversation, newest first while reading, and returns it oldest first. With
	 * idUltimo 0 it loads a page older than idMensajeAnterior, or the latest page when that is 0.
	 * With idUltimo set it loads everything newer than idUltimo. For a group, idContacto must hold
	 * the group id, since every "id_grupo=?" filter is bound to it. After reading, every row that
	 * matches the filter is marked read.
	 */
	private synchronized ListaMensajesModel getMensajes(int idContacto, int idGrupo,  int idMensajeAnterior, boolean limitarMensajes, int idUltimo) {
		ArrayList<MensajeChatModel> mensajes = new ArrayList<MensajeChatModel>();
		SQLiteDatabase db = null;
        int contadorMensajes = 0;
		boolean hayMas = false;
		try {
			db = getWritableDatabase();
			Services.logger().debug("ruta", db.getPath());

			// The first unread id is needed only on the initial load. It lets the page grow past
			// the limit until that unread message is included.
			int primeroSinLeer = idMensajeAnterior == 0 && idUltimo == 0 ? primeroSinLeer(db, idContacto, idGrupo) : 0;

			String[] columns = new String[] {"momento", "mensaje", "tipo_adjunto", "url_adjunto", "miniatura_adjunto", "adjunto_descargado", "nuevo", "destinos", "id_grupo", "id_mensaje", "entregado", "ubicacion", "id_contacto", "evento", "nombre_remitente", "leido" };
			String where = null;
			String[] whereArgs = null;

            // For a contact, rows with id_contacto 0 (own sent messages and queued ones) are
            // fetched as well and filtered by destination below. The literal "0=" test makes the
            // id bound ignored when idMensajeAnterior is 0.
            if (idUltimo == 0) {
                where = idGrupo > 0 ? "id_grupo=?" : "(id_contacto=? OR id_contacto=0) AND id_grupo=0";
                where += " AND (id_mensaje<? OR 0=" + idMensajeAnterior + ")";
                // Both where shapes take exactly two placeholders, so this argument order must
                // match them.
                whereArgs = new String[] { "" + idContacto, "" + idMensajeAnterior };
            } else {
                where = idGrupo > 0 ? "id_grupo=?" : "id_contacto=? AND id_grupo=0";
                where += " AND id_mensaje > ?";
                whereArgs = new String[] { "" + idContacto, "" + idUltimo };
            }

			Cursor cursor = db.query("mensajes", columns, where, whereArgs, null, null, "momento DESC, id_mensaje DESC");

			if (cursor.moveToFirst()) {
				do {
					// id_contacto 0 marks a sent message, so it is rebuilt as a send model with
					// its destinations. Event rows become event models.
					boolean esEnvio = cursor.getInt(12) == 0;
                    boolean esEvento = cursor.getInt(13) == 1;
					MensajeChatModel mensaje = esEnvio ? new MensajeChatEnvioModel() : (esEvento ? new MensajeChatEventoModel() : new MensajeChatModel());

					if (esEnvio)
						((MensajeChatEnvioModel)mensaje).setDestinosFromString(cursor.getString(7));

					// A sent row is kept for a contact only if that contact is among its
					// destinations. In a group chat its non-zero id_grupo keeps it.
					if (!esEnvio || ((MensajeChatEnvioModel)mensaje).destinos.indexOf(idContacto) != -1 || cursor.getInt(8) != 0) {
						if(!esEvento)
							mensaje.entregado = cursor.getInt(10) == 1;
						mensaje.idMensaje = cursor.getInt(9);
						mensaje.idContacto = cursor.getInt(12);
						mensaje.idGrupo = cursor.getInt(8);
						mensaje.setMomentoFromString(cursor.getString(0));
						mensaje.mensaje = cursor.getString(1);
						mensaje.tipoAdjunto = cursor.getInt(2);
						mensaje.urlAdjunto = cursor.getString(3);
						mensaje.miniatura = cursor.getString(4);
						mensaje.adjunto_descargado = cursor.getString(5);
						if(!cursor.isNull(14))
							mensaje.nombreRemitente = cursor.getString(14);

                        // Payment types 23 to 25 always get an attachment, even with an empty
                        // reference, because their state lives in the type itself.
                        if (!cursor.isNull(11) && !cursor.getString(11).equals("") || mensaje.tipoAdjunto == 23 || mensaje.tipoAdjunto == 24 || mensaje.tipoAdjunto == 25) {
                            setAdjunto(mensaje, cursor.getString(11));
                        }

						mensaje.leido = cursor.getInt(15);
						mensajes.add(mensaje);
						contadorMensajes++;

                            // After 30 kept messages the loop stops, unless older unread messages
                            // remain. Example: the limit is hit at id 500 and the first unread is
                            // 480, so 480 >= 500 is false and reading continues until the message
                            // with id 480 is kept. hayMas then says whether any older row remains.
                            if (limitarMensajes && contadorMensajes >= _LIMIT_PAGE_CHAT) {
                                if (primeroSinLeer == 0 || primeroSinLeer >= mensaje.idMensaje) {
                                    hayMas = cursor.moveToNext();
                                    break;
                                }
                            }
					}
				} while (cursor.moveToNext());
			}
			// Rows were read newest first so the limit keeps the latest ones. Reversing gives the
			// display order, oldest first.
			Collections.reverse(mensajes);
            cursor.close();

			ContentValues values = new ContentValues();
			values.put("leido", 1);
            // Reuses the page's filter, so every matching message is marked read, not only the
            // ones returned. On a first load that is the whole conversation.
            db.update("mensajes", values, where, whereArgs);

			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}

		ListaMensajesModel listado = new ListaMensajesModel();
		listado.hayMas = hayMas;
		listado.mensajes = mensajes;
		return listado;
	}

    /**
     * The latest page, limited to 30 messages plus any unread ones, loaded backwards from
     * idMensajeAnterior when it is non-zero.
     */
    public synchronized ListaMensajesModel getMensajes(int idContacto, int idGrupo, int idMensajeAnterior) {
        return getMensajes(idContacto, idGrupo, idMensajeAnterior, true);
    }

	/**
	 * Stored messages of every conversation whose text contains texto ("" = all with text), newest
	 * first, with ids, text and attachment type only. Unlike the loads above it marks nothing read.
	 */
	public synchronized ListaMensajesModel getMensajes(String texto) {
		ListaMensajesModel listado = new ListaMensajesModel();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("mensajes", new String[] { "id_mensaje", "id_contacto", "id_grupo", "mensaje", "tipo_adjunto" },
					"mensaje LIKE ?", new String[] { "%" + texto + "%" }, null, null, "momento DESC, id_mensaje DESC");
			while (cursor.moveToNext()) {
				MensajeChatModel mensaje = new MensajeChatModel();
				mensaje.idMensaje = cursor.getInt(0);
				mensaje.idContacto = cursor.getInt(1);
				mensaje.idGrupo = cursor.getInt(2);
				mensaje.mensaje = cursor.getString(3);
				mensaje.tipoAdjunto = cursor.getInt(4);
				listado.mensajes.add(mensaje);
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}
		return listado;
	}
	
	/**
	 * Finds one of the user's own messages by the time_stamp it got when queued. Returns null when
	 * there is no match or on error.
	 */
	public synchronized MensajeChatEnvioModel getMiMensaje(Long timeStamp) {
		MensajeChatEnvioModel mensaje = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("mensajes", new String[] {"id_mensaje", "momento", "entregado", "tipo_adjunto", "ubicacion"}, "time_stamp=?", new String[] { "" + timeStamp }, null, null, null);
			if(cursor.moveToFirst()) {
				mensaje = new MensajeChatEnvioModel();
				mensaje.idMensaje = cursor.getInt(0);
				mensaje.timeStamp = timeStamp;
				mensaje.setMomentoFromString(cursor.getString(1));
				mensaje.entregado = cursor.getInt(2) == 1;
				mensaje.tipoAdjunto = cursor.getInt(3);

				if(!cursor.isNull(4) && !cursor.getString(4).equals("")) {
					setAdjunto(mensaje, cursor.getString(4));
				}
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}
		return mensaje;
	}

    /**
     * Rebuilds the attachment object from the stored ubicacion text according to tipoAdjunto.
     * Types not listed leave the attachment as it was. A company or offer reference that is not an
     * integer throws NumberFormatException to the caller's catch.
     */
    private void setAdjunto(MensajeChatModel mensaje, String ubicacion) throws JSONException {
        switch(mensaje.tipoAdjunto) {
            case MensajeChatModel.TIPO_ADJUNTO_IMAGEN:
                mensaje.adjunto = new AdjuntoImagenModel(ubicacion);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_UBICACION:
                mensaje.adjunto = new AdjuntoUbicacionModel(ubicacion);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_VIDEO:
                mensaje.adjunto = new AdjuntoVideoModel(ubicacion);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_EMPRESA:
                mensaje.adjunto = new AdjuntoEmpresaModel(Integer.parseInt(ubicacion),mensaje.mensaje);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_OFERTA:
                mensaje.adjunto = new AdjuntoOfertaModel(Integer.parseInt(ubicacion),mensaje.mensaje);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_SOLICITA_RESPUESTA:
                mensaje.adjunto = new AdjuntoRespuestaModel(ubicacion);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_IMAGEN_SOLICITA_RESPUESTA:
                mensaje.adjunto = new AdjuntoImagenRespuestaModel(ubicacion);
                break;
            case MensajeChatModel.TIPO_ADJUNTO_ENVIAR_RESPUESTA:
                mensaje.adjunto = new AdjuntoEnviarRespuestaModel(ubicacion);
                break;
            // Type 23 is a payment still to be made. When the payment has a web URL, the text's
            // trailing blank line plus that URL is removed so the link is not shown twice.
            case 23:
                AdjuntoPagoModel adjuntoPagoModel = new AdjuntoPagoModel(ubicacion, mensaje.tipoAdjunto);
                String url = adjuntoPagoModel.urlPagoWeb;
                mensaje.adjunto = adjuntoPagoModel;
                if(url != null)
                    mensaje.mensaje = mensaje.mensaje.replace("\n\n" + url, "");
                break;
            // 24 and 25 are the states that marcarMensajePagoComoPagado and
            // marcarMensajePagoComoCancelado write. They build the same payment attachment without
            // changing the text.
            case 24:
            case 25:
                mensaje.adjunto = new AdjuntoPagoModel(ubicacion , mensaje.tipoAdjunto);
                break;
        }
    }

	/**
	 * Ids of sent, server-numbered, non-group messages not yet delivered, either to one contact
	 * or, with 0, to anyone. Destinations are stored as a comma-separated list and compared as
	 * text.
	 */
	public synchronized ArrayList<Integer> getMensajesSinEntregar(int contacto) {
		ArrayList<Integer> idMensajes = new ArrayList<Integer>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			Cursor cursor = db.query("mensajes", new String[] { "id_mensaje,destinos" }, "(entregado=0 OR entregado IS NULL) AND NOT destinos IS NULL AND id_mensaje<>0 AND (id_grupo=0 OR id_grupo IS NULL)", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String destinos[] = cursor.getString(1).split(",");

					for (String destino : destinos) {
						if (destino.equals("" + contacto) || contacto == 0)
							idMensajes.add(cursor.getInt(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}

			Services.logger().registrarExcepcion(e);
		}
		return idMensajes;
	}

	/**
	 * Notifies the message model, then sets entregado on the row with that server id.
	 */
	public synchronized void marcarMensajeEntregado(int idMensaje) {
		SQLiteDatabase db = null;
		try {
		    MensajeChatEnvioModel.notificarEntregado(idMensaje);
			db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("entregado", 1);

			db.update("mensajes", values, "id_mensaje=?", new String[] { "" + idMensaje });
			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Also notifies the model of delivery before it changes the row's attachment type.
	 */
	public synchronized void cambiarTipoMensaje(int idMensaje,int tipoAdjunto) {
		SQLiteDatabase db = null;
		try {
			MensajeChatEnvioModel.notificarEntregado(idMensaje);
			db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("tipo_adjunto", tipoAdjunto);

			db.update("mensajes", values, "id_mensaje=?", new String[] { "" + idMensaje });
			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Collects the distinct sender ids of non-typing messages, in first-seen order, and returns
	 * those with no contactos row, so the caller knows which contacts to fetch.
	 */
	public synchronized ArrayList<Integer> detectarNuevosContactos(ArrayList<MensajeChatModel> mensajes) {
		ArrayList<Integer> nuevos = new ArrayList<Integer>();
		SQLiteDatabase db = null;
		try {
			ArrayList<Integer> idsContactos = new ArrayList<Integer>();

			for (MensajeChatModel mensaje : mensajes) {
                if (!mensaje.mensaje.equals(ESCRIBIENDO)) {
                    Integer idContacto = mensaje.idContacto;
                    if (idsContactos.indexOf(idContacto) == -1)
                        idsContactos.add(idContacto);
                }
			}

			db = getReadableDatabase();
			for (int i = 0; i < idsContactos.size(); i++) {
				int idContacto = idsContactos.get(i);
				Cursor cursor = db.query("contactos", new String[] { "id" }, "id=?", new String[] { "" + idContacto }, null, null, null);
				if(!cursor.moveToFirst()) {
					nuevos.add(idContacto);
				}
				cursor.close();
			}
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return nuevos;
	}

	/**
	 * Same as above for group ids. Id 0 is skipped because it means a direct message.
	 */
	public synchronized ArrayList<Integer> detectarNuevosGrupos(ArrayList<MensajeChatModel> mensajes) {
		ArrayList<Integer> nuevos = new ArrayList<Integer>();
		SQLiteDatabase db = null;
		try {
			ArrayList<Integer> idsGrupos = new ArrayList<Integer>();

			for (MensajeChatModel mensaje : mensajes) {
				Integer idGrupo = mensaje.idGrupo;
				if(idGrupo != 0 && idsGrupos.indexOf(idGrupo) == -1)
					idsGrupos.add(idGrupo);
			}

			db = getReadableDatabase();
			for (int i = 0; i < idsGrupos.size(); i++) {
				int idGrupo = idsGrupos.get(i);
				Cursor cursor = db.query("grupos", new String[] { "id" }, "id=?", new String[] { "" + idGrupo }, null, null, null);
				if(!cursor.moveToFirst()) {
					nuevos.add(idGrupo);
				}
				cursor.close();
			}
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return nuevos;
	}

	/**
	 * Runs eliminarMensajesContacto on a new thread. That method is synchronized, so the deletion
	 * waits for any call already running on this instance.
	 */
	public void eliminarMensajesContactoAsync(int idContacto, int idGrupo) {
		class Task implements Runnable {
			private int _idContacto;
            private int _idGrupo;

            public Task(int idContacto, int idGrupo) {
				_idContacto = idContacto;
                _idGrupo = idGrupo;
			}

			@Override
			public void run() {
				eliminarMensajesContacto(_idContacto, _idGrupo);
			}
		}
		
		Task task = new Task(idContacto, idGrupo);
		Thread th = new Thread(task);
		th.start();
	}

	/**
	 * Loads the whole conversation without the page limit. As a side effect this marks it read.
	 * With no messages, only the summary is cleared. Otherwise it deletes each image file and each
	 * message row by id, then clears the last-message summary of the contactos row with this id.
	 */
	public synchronized void eliminarMensajesContacto(int idContacto, int idGrupo) {
		ListaMensajesModel rs = getMensajes(idContacto, idGrupo,0, false);
		if (rs.mensajes.size() == 0) {
			eliminarUltimoMensajeContacto(idContacto, idGrupo);
			return;
		}

		SQLiteDatabase db = null;
		try {
            db = getWritableDatabase();
            for (MensajeChatModel mensaje : rs.mensajes) {
                if(mensaje.adjunto instanceof AdjuntoImagenModel) {
                    PhoneServices.ExternalStorage().borraImagen(((AdjuntoImagenModel)mensaje.adjunto).uri);
                }

                db.delete("mensajes", "id_mensaje=?", new String[] { "" + mensaje.idMensaje });
            }

            ContentValues values = new ContentValues();
            values.putNull("ultimo_mensaje");
            values.put("ultimo_no_leido", 0);
            values.put("ultimo_hora", 0);

            db.update("contactos", values, "id=?", new String[] { idContacto + "" });

            if (_delegadoCambiosEnContactos != null)
                _delegadoCambiosEnContactos.Do(null);

            db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Clears the last-message summary and unread flag. The target is grupos when idGrupo is
	 * non-zero, matched on idContacto, which therefore must carry the group id.
	 */
	public synchronized void eliminarUltimoMensajeContacto(int idContacto,int idGrupo) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.putNull("ultimo_mensaje");
			values.put("ultimo_no_leido", 0);
			values.put("ultimo_hora", 0);

			String[] whereArgs = new String[] { idContacto + "" };
			if(idGrupo != 0)
				db.update("grupos", values, "id=?", whereArgs);
			else
				db.update("contactos", values, "id=?", whereArgs);

			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * The older-page form with no newer-than bound.
	 */
	private ListaMensajesModel getMensajes(int idContacto, int idGrupo,  int idMensajeAnterior, boolean limitarMensajes) {
		return getMensajes(idContacto, idGrupo, idMensajeAnterior, limitarMensajes, 0);
	}

	public synchronized ArrayList<String> getNombresEmoticonos() {
		ArrayList<String> emoticonos = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("emoticonos", new String[] { "nombre" }, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					emoticonos.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return emoticonos;
	}

    /**
     * Decodes each stored Base64 image into a Bitmap, in table order, with no names attached.
     */
    public synchronized ArrayList<Bitmap> getEmoticonos() {
        ArrayList<Bitmap> emoticonos = new ArrayList<Bitmap>();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("emoticonos", new String[] { "imagen" }, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    emoticonos.add(PhoneServices.image().Base64ABitmap(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(e);
        }
        return emoticonos;
    }

	/**
	 * Replaces the whole sector table with the list, in list order.
	 */
	public synchronized void guardarSectores(ArrayList<SectorModel> sectores) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.delete("sectores", null, null);

			for (int i = 0; i < sectores.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("id", sectores.get(i).IdSector);
				values.put("nombre", sectores.get(i).Sector);
				values.put("imagen", sectores.get(i).ImagenSector);
				db.insert("sectores", null, values);
			}
			db.close();
		} catch(Exception e) {
			if (db != null)
				db.close();
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Returns the image of a sector, or null. If ids repeat, the last row read wins.
	 */
	public synchronized String getImagenSector(int idSector) {
		String imagen = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("sectores", new String[] {"imagen" }, "id=?", new String[] { "" + idSector }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					imagen = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return imagen;
	}

	public synchronized String getNombreSector(int idSector) {
		String nombre = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("sectores", new String[] {"nombre" }, "id=?", new String[] { "" + idSector }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					nombre = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return nombre;
	}

	/**
	 * Names of only the sectors stored without an image.
	 */
	public synchronized ArrayList<String> getNombresSectores() {
		ArrayList<String> sectores = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("sectores", new String[] { "nombre" }, "imagen IS NULL", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					sectores.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return sectores;
	}

	public synchronized ArrayList<SectorModel> getSectores() {
		ArrayList<SectorModel> sectores = new ArrayList<SectorModel>();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("sectores", new String[] { "id", "nombre", "imagen" }, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					sectores.add(new SectorModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
		return sectores;
	}

	/**
	 * Updates the last-message summary of every conversation touched by the batch. Later messages
	 * in the list overwrite earlier ones for the same conversation, so the list must be oldest
	 * first. Keys are the contact id, or "G" plus the group id. Example: a sent message to
	 * destinations [5, 7] updates contacts 5 and 7.
	 */
	public synchronized void asignarUltimosMensajes(ArrayList<MensajeChatModel> mensajes) {
		if (mensajes.size() == 0)
			return;

		HashMap<String, MensajeChatModel> ultimosMensajesHash = new HashMap<String, MensajeChatModel>();

		for (MensajeChatModel mensaje : mensajes) {
			if (mensaje instanceof MensajeChatEnvioModel) {
				MensajeChatEnvioModel mensajeChatEnvio = (MensajeChatEnvioModel)mensaje;
				if (mensajeChatEnvio.idGrupo == 0) {
					for (int i = 0; i < mensajeChatEnvio.destinos.size(); i++)
						ultimosMensajesHash.put(mensajeChatEnvio.destinos.get(i) + "", mensaje);
				} else
					ultimosMensajesHash.put("G" + mensajeChatEnvio.idGrupo, mensaje);
			} else {
				if (mensaje.idGrupo == 0) {
                    // Typing signals never become a received conversation's last message.
                    if(!mensaje.mensaje.equals(ESCRIBIENDO))
					    ultimosMensajesHash.put(mensaje.idContacto + "", mensaje);
				} else {
                    if(!mensaje.mensaje.equals(ESCRIBIENDO))
                        ultimosMensajesHash.put("G" + mensaje.idGrupo, mensaje);
                }
			}
		}

        SQLiteDatabase db = null;
		try {
			Iterator it = ultimosMensajesHash.keySet().iterator();
            db = getWritableDatabase();
			while (it.hasNext()) {
				String id = (String)it.next();
				int idContacto, idGrupo;

				if (id.startsWith("G")) {
					idGrupo = Integer.parseInt(id.substring(1));
					idContacto = 0;
				} else {
					idGrupo = 0;
					idContacto = Integer.parseInt(id);
				}

                MensajeChatModel mensajeChatModel = ultimosMensajesHash.get(id);
                Date momento = mensajeChatModel.momento;
                MensajeChatEnvioModel mensajeEnviado = null;

                if (mensajeChatModel instanceof  MensajeChatEnvioModel) {
                    mensajeEnviado = (MensajeChatEnvioModel)mensajeChatModel;
                    // A sent message still without a server moment falls back to the timestamp it
                    // was queued with.
                    if (mensajeChatModel.momento.getTime() == 0) {
                        momento = new Date();
                        momento.setTime(mensajeEnviado.timeStamp);
                    }
                }

                ContentValues values = new ContentValues();

				values.put("ultimo_mensaje", ultimosMensajesHash.get(id).mensaje);
				// The user's own messages leave the conversation read, and received ones mark it
				// unread.
				values.put("ultimo_no_leido", mensajeEnviado != null ? 0 : 1);
				values.put("ultimo_hora", momento.getTime());


                db.update(idGrupo == 0 ? "contactos" : "grupos", values, "id=?", new String[] {(idGrupo != 0 ? idGrupo + "" : idContacto + "")});

                if (_delegadoCambiosEnContactos != null)
                    _delegadoCambiosEnContactos.Do(null);

			}
            db.close();

			if(ultimosMensajesHash.size() != 0 && _delegadoCambiosEnContactos != null)
				_delegadoCambiosEnContactos.Do(null);
			// The unread flags set here count in the unread total, as guardarMensaje's do.
			Services.chat().NotificarCambioMensajesSinLeer();
		} catch(Exception e) {
			if (db != null) {
                db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}
	
	/**
	 * tipoInterlocutor 0 is a contact and 2 is a group. Any other value changes nothing.
	 */
	public synchronized void marcarUltimoMensajeYaLeido(ConversacionModel conversacion) {
		switch(conversacion.tipoInterlocutor) {
		case 0:
			marcarUltimoMensajeYaLeidoContacto(conversacion);
			break;
		case 2:
			marcarUltimoMensajeYaLeidoGrupo(conversacion);
			break;
		}
	}

	private void marcarUltimoMensajeYaLeidoGrupo(ConversacionModel conversacion) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ultimo_no_leido", 0);

			String[] whereArgs = new String[] { conversacion.idInterlocutor + "" };
			db.update("grupos", values, "id=?", whereArgs);
			
			db.close();

			if (_delegadoCambiosEnContactos != null)
				_delegadoCambiosEnContactos.Do(null);
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	private void marcarUltimoMensajeYaLeidoContacto(ConversacionModel conversacion) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ultimo_no_leido", 0);

			String[] whereArgs = new String[] { conversacion.idInterlocutor + "" };
			db.update("contactos", values, "id=?", whereArgs);
			db.close();

			if (_delegadoCambiosEnContactos != null)
				_delegadoCambiosEnContactos.Do(null);
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}
	
	/**
	 * Drops and recreates every table, wiping all local data, profile included.
	 */
	public synchronized void borrarTodo() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			onDelete(db);
			onCreate(db);
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}
	
	/**
	 * Deletes received messages and delivered sent ones, keeping sent messages not yet delivered.
	 * It then clears every contact's summary and unread flag, though not ultimo_hora or any group
	 * summary, and removes all stored attachment images.
	 */
	public synchronized void borrarHistorialMensajes() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			
			db.delete("mensajes", "destinos IS NULL OR (NOT destinos IS NULL AND entregado=1)", null);

			ContentValues values = new ContentValues();
			values.putNull("ultimo_mensaje");
			values.put("ultimo_no_leido", 0);
			
			db.update("contactos", values, null, null);
			db.close();

            PhoneServices.ExternalStorage().borrarTodasImagenesAdjuntas();
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	public void asignarUltimosMensaje(MensajeChatEnvioModel mensajeChatModel) {
		ArrayList<MensajeChatModel> mensajes = new ArrayList<MensajeChatModel>();
		mensajes.add(mensajeChatModel);
		asignarUltimosMensajes(mensajes);
	}

	/**
	 * Everything newer than idLastCargado, without the page limit. The loaded messages are marked
	 * read.
	 */
	public ListaMensajesModel cargarMensajesPosteriores(int idContacto, int idGrupo, int idLastCargado) {
		return getMensajes(idContacto, idGrupo, 0, false, idLastCargado);
	}

	/**
	 * A group is saved in full through the group upsert. For a contact only the nombre column
	 * changes.
	 */
	public synchronized void guardarEdicionContacto(ContactoModel contacto) {
		SQLiteDatabase db = null;
		try {
            if (contacto.tipoGrupo > 0) {
                guardarContactoGrupo(contacto);
            } else {
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("nombre", contacto.nombre);
                db.update("contactos", values, "id=?", new String[] { contacto.id + "" });
                db.close();

                if (_delegadoCambiosEnContactos != null)
                    _delegadoCambiosEnContactos.Do(null);
            }
		} catch(Exception e) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(e);
		}
	}

	/**
	 * Contacts and groups that have a last message, merged and sorted by horaUltimoMensaje, newest
	 * first.
	 */
	public synchronized ArrayList<ContactoModel> getContactosPorUltimoMensaje() {
		ArrayList<ContactoModel> contactos = getContactos(0,true, false);

		ArrayList<ContactoModel> grupos = getGrupos(0, true);
		contactos.addAll(grupos);
		
		class CompararHora implements Comparator<ContactoModel> {

			@Override
			public int compare(ContactoModel a1, ContactoModel a2) {
				return a2.horaUltimoMensaje.compareTo(a1.horaUltimoMensaje);
			}
			
		}
		
		Collections.sort(contactos, new CompararHora());

		return contactos;
	}

	public synchronized ArrayList<ContactoModel> getContactosAlfabeticamente(boolean conGrupos) {
		return getContactos(conGrupos);
	}

    /**
     * One contact when id is non-zero. With 0 it gives the non-company contacts.
     */
    public ArrayList<ContactoModel> getContactos(int id) {
        return getContactos(id, false, false);
    }

    public synchronized ArrayList<ContactoModel> getGrupos(int id) {
        return getGrupos(id, false);
    }

    /**
     * Deletes one message, then rebuilds the conversation summary from the newest remaining
     * message. Loading that message marks the conversation read, and a received one sets the
     * unread flag again through asignarUltimosMensajes. With none left, the summary stays cleared.
     */
    public synchronized void borrarMensajeById(int idMensaje, int idContacto, int idGrupo) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("mensajes", "id_mensaje=?", new String[] { "" + idMensaje });
            db.close();
        } catch(Exception e) {
            if (db != null)
                db.close();
            Services.logger().registrarExcepcion(e);
        }

        ArrayList<MensajeChatModel> mensajeChatModels = new ArrayList<MensajeChatModel>();
        MensajeChatModel mensajeChatModel = getUltimoMensaje(idContacto, idGrupo);
        if(mensajeChatModel != null)
            mensajeChatModels.add(mensajeChatModel);

        eliminarUltimoMensajeContacto(idContacto, idGrupo);
        asignarUltimosMensajes(mensajeChatModels);
    }

	public MensajeChatModel getUltimoMensaje(int idContacto, int idGrupo) {
		ListaMensajesModel mensajes = getMensajes(idContacto, idGrupo,0);
		if(mensajes.mensajes.size() > 0)
			return mensajes.mensajes.get(mensajes.mensajes.size() - 1);
		return null;
	}

    /**
     * Makes the next guardarContacto call for every contact take the "data changed" branch and
     * rewrite its server fields.
     */
    public synchronized void setHashContactosNULL() {
        SQLiteDatabase db = null;
        try {
			db = getWritableDatabase();
            db.execSQL("UPDATE contactos SET hash = NULL");
			db.close();
        } catch (Exception ex) {
			if (db != null) {
				db.close();
			}
			Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Stores the mute end as epoch milliseconds, or NULL to unmute.
     */
    public synchronized void setSilencioGrupo(int id_grupo, Date silencio) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            if (silencio == null)
                values.putNull("silencio");
            else
                values.put("silencio", silencio.getTime());

            db.update("grupos", values, "id=?", new String[] { id_grupo + "" });
            db.close();
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Returns the mute end only while it is still in the future. A past or missing value gives
     * null.
     */
    public synchronized Date getSilencioGrupoHasta(int id_grupo) {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("grupos", new String[] {"silencio"}, "id = ?", new String[] {id_grupo + ""}, null, null, null);

            Date silencio = null;

            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    silencio = new Date();
                    silencio.setTime(cursor.getLong(0));

                    if (silencio.before(new Date()))
                        silencio = null;
                }
            }

            cursor.close();
            db.close();

            return silencio;
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }

        return  null;
    }

    public synchronized void setFotoGrupo(int id_grupo, String foto) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("foto", foto);

            db.update("grupos", values, "id=?", new String[] { id_grupo + "" });
            db.close();

            if (_delegadoCambiosEnContactos != null)
                _delegadoCambiosEnContactos.Do(null);
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Sets entregado, not leido, on each listed message, one update per id. A null list does
     * nothing.
     */
    public synchronized void marcarLeidos(ArrayList<Integer> ids) {
        if (ids == null)
            return;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("entregado", 1);

            for (Integer id : ids) {
                db.update("mensajes", values, "id_mensaje=?", new String[] {id + ""});
            }

            db.close();
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Ids of received messages whose delivery flag is 0 or NULL. Returns null rather than an empty
     * list when there are none or on error.
     */
    public synchronized ArrayList<Integer> getMensajesSinRecibir() {
        ArrayList<Integer> list = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("mensajes", new String[]{"id_mensaje"}, "id_contacto <> 0 AND (entregado IS NULL OR entregado = 0)", null, null, null, null);

            if (cursor.moveToFirst()) {
                list = new ArrayList<Integer>();
                do {
                    list.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }

        return list;
    }

	public void setDelegadoCambiosEnContactos(IAction<Void> delegado) {
		_delegadoCambiosEnContactos = delegado;
	}

    public synchronized void marcarMensajeComoLeido(int idMensaje) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("leido", 1);

            db.update("mensajes", values, "id_mensaje = ?", new String[] { idMensaje + "" });
            db.close();
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    public int getMensajesSinLeer() {
        return getMensajesSinLeer(false, 0);
    }

    /**
     * Runs a COUNT query and returns its first column, or 0 when no row comes back.
     */
    private int getMensajesSinLeer(SQLiteDatabase db, String sql, String[] params) {
        int total = 0;
        Cursor cursor = db.rawQuery(sql, params);

        if (cursor.moveToFirst()) {
            total = cursor.getInt(0);
        }

        cursor.close();
        return total;
    }

    /**
     * Counts received (destinos NULL), server-numbered, unread messages whose conversation still
     * has its unread flag set. With idReceptor 0 it adds the contact total to the group total.
     * Otherwise it counts the one contact or group given. Errors give 0.
     */
    public synchronized int getMensajesSinLeer(boolean esGrupo, int idReceptor) {
        int total = 0;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // Requiring c.ultimo_no_leido = 1 means marcarUltimoMensajeYaLeido drops a whole
            // conversation from the count even while its messages stay leido = 0.
            String baseQuery = "SELECT COUNT(*) AS total FROM mensajes AS m INNER JOIN contactos AS c ON c.id = m.id_contacto WHERE m.destinos IS NULL AND m.id_grupo = 0 AND m.id_mensaje <> 0 AND m.leido = 0 AND c.ultimo_no_leido = 1";
            String finalQuery = "";
            String[] args = null;
            int totalTmp = 0;

            if (idReceptor != 0) {
                if (esGrupo)
                    finalQuery = "SELECT COUNT(*) AS total FROM mensajes AS m INNER JOIN grupos AS c ON c.id = m.id_grupo WHERE m.destinos IS NULL AND m.id_mensaje <> 0 AND m.leido = 0 AND c.ultimo_no_leido = 1";
                else
                    finalQuery = baseQuery;

                finalQuery = finalQuery + " AND c.id = ?";
                args = new String[] {idReceptor + ""};

                totalTmp = getMensajesSinLeer(db, finalQuery, args);
            } else {
                totalTmp = getMensajesSinLeer(db, baseQuery, null);
                totalTmp = totalTmp + getMensajesSinLeer(db, "SELECT COUNT(*) AS total FROM mensajes AS m INNER JOIN grupos AS c ON c.id = m.id_grupo WHERE m.destinos IS NULL AND m.id_mensaje <> 0 AND m.leido = 0 AND c.ultimo_no_leido = 1", null);
            }

            db.close();

            total = totalTmp;
        } catch(Exception e) {
            if (db != null)
                db.close();

            Services.logger().registrarExcepcion(e);
        }

        return total;
    }

    /**
     * Cards are addressed by SQLite's rowid. Errors are rethrown.
     */
    public synchronized void eliminarTarjeta(int rowId) throws Exception {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.delete("tarjetas", "rowid=?", new String[] { rowId + "" });
            database.close();
        } catch (Exception e) {
            if (database != null) {
                database.close();
            }
            throw e;
        }
    }

    /**
     * Type 24 is the paid state. setAdjunto and getMensajes treat 23 to 25 as payments.
     */
    public synchronized void marcarMensajePagoComoPagado(int idMensaje) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            String query = "UPDATE mensajes SET tipo_adjunto = 24 WHERE id_mensaje = " + idMensaje;
            database.execSQL(query);
            database.close();
        }catch (Exception ex){
            if (database != null) {
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    public synchronized void marcarMensajePagoComoCancelado(int idMensaje) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            String query = "UPDATE mensajes SET tipo_adjunto = 25 WHERE id_mensaje = " + idMensaje;
            database.execSQL(query);
            database.close();
        }catch (Exception ex){
            if (database != null) {
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Removes every saved card and rethrows on failure.
     */
    public synchronized void eliminarTodasTarjetas() throws Exception {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.delete("tarjetas", null, null);
            database.close();
        } catch (Exception e) {
            if (database != null)
                database.close();
            throw e;
        }
    }

    /**
     * Count of saved cards. Errors close the handle and are rethrown.
     */
    public synchronized int numeroTarjetasGuardadas() {
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tarjetas",null,null);
            int total = 0;
            if(cursor.moveToFirst()){
                total = cursor.getInt(0);
            }
            cursor.close();
            database.close();
            return total;
        } catch (Exception e) {
            if (database != null)
                database.close();
            throw e;
        }
    }

    /**
     * Updates the card with that rowid when its id is non-zero, else inserts it and takes the new
     * rowid. Returns a copy carrying that id, or null after logging when the insert returns -1 or
     * anything throws. The result of the update is not checked.
     */
    public synchronized TarjetaCredito guardarTarjetaCredito(TarjetaCredito tarjetaCredito) {
        TarjetaCredito tarjetaEscrita = null;
    	try {
    	    SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("descripcion", tarjetaCredito.getDescripcion());
            values.put("banco", tarjetaCredito.getNombreBanco());
            values.put("token", tarjetaCredito.getToken());
            values.put("digitos", tarjetaCredito.getDigitos());
            values.put("predeterminada", tarjetaCredito.isDefaultInt());
            values.put("provider", tarjetaCredito.getProvider());
            values.put("gatewayId", tarjetaCredito.getGatewayId());

            long id;

            if (tarjetaCredito.getId() != 0) {
                database.update("tarjetas", values, "rowid=?", new String[] {tarjetaCredito.getId() + ""});
                id = tarjetaCredito.getId();
            } else
                id = database.insert("tarjetas",null,values);

            if (id == -1)
                throw new Exception();
            tarjetaEscrita = new TarjetaCredito((int)id,tarjetaCredito.getDescripcion(), tarjetaCredito.getNombreBanco(),tarjetaCredito.getToken(),tarjetaCredito.getDigitos(),tarjetaCredito.getProvider(),tarjetaCredito.getGatewayId(),tarjetaCredito.isDefault());
        } catch (Exception ex){
            Services.logger().registrarExcepcion(ex);
        }
        return tarjetaEscrita;
    }

    /**
     * Clears the default flag on every card, then sets it on one rowid. Android binds Boolean
     * values as 1 and 0.
     */
    public void cambiarTarjetaPorDefecto(int id){
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues valuesFalse = new ContentValues();
            ContentValues valuesTrue = new ContentValues();
            valuesFalse.put("predeterminada", false);
            valuesTrue.put("predeterminada", true);
            database.update("tarjetas", valuesFalse, null, null);
            database.update("tarjetas", valuesTrue, "rowid=?", new String[]{id + ""});
        } catch (Exception ex){
            Services.logger().registrarExcepcion(ex);
        }
    }

    public synchronized void editarTarjeta(int rowId, String descripcion, String banco, int isDefault) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("descripcion",descripcion);
            values.put("banco",banco);
            values.put("predeterminada",isDefault);
            database.update("tarjetas", values, "rowid=?", new String[] { rowId + "" });
            database.close();
        } catch (Exception ex) {
            if (database != null) {
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
    }

    /**
     * Every card without provider or gateway id, in table order.
     */
    public synchronized ArrayList<TarjetaCredito> getTarjetasCredito(){
        ArrayList<TarjetaCredito> tarjetasCredito = new ArrayList<TarjetaCredito>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query("tarjetas",new String[] {"rowid","descripcion","token","digitos","predeterminada","banco"}, null, null, null,null,null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String descripcion = cursor.getString(1);
                    String token = cursor.getString(2);
                    String digitos = cursor.getString(3);
                    int isDefault = cursor.getInt(4);
                    String banco = cursor.getString(5);
                    tarjetasCredito.add(new TarjetaCredito(id,descripcion, banco,token,digitos,isDefault == 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
            database.close();
        } catch (Exception ex) {
            if(database != null){
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
        return tarjetasCredito;
    }

    /**
     * The cards of one payment gateway (compared ignoring case), with their gateway user id.
     */
    public synchronized ArrayList<TarjetaCredito> getTarjetasCredito(String provider){
        ArrayList<TarjetaCredito> tarjetasCredito = new ArrayList<TarjetaCredito>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query("tarjetas",new String[] {"rowid","descripcion","token","digitos","predeterminada","banco","provider","gatewayId"},
                    provider == null ? "provider IS NULL" : "provider = ? COLLATE NOCASE", provider == null ? null : new String[] {provider}, null,null,null);
            if (cursor.moveToFirst()) {
                do {
                    tarjetasCredito.add(new TarjetaCredito(cursor.getInt(0),cursor.getString(1),cursor.getString(5),cursor.getString(2),cursor.getString(3),cursor.getString(6),cursor.getString(7),cursor.getInt(4) == 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (Exception ex) {
            if(database != null){
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
        return tarjetasCredito;
    }

    /**
     * The card with that rowid, or null when there is none.
     */
    public synchronized TarjetaCredito getTarjetaCreditoById(int id) {
        SQLiteDatabase db = null;
        TarjetaCredito tarjetaCredito = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("tarjetas", new String[] {"rowid","descripcion","token","digitos","predeterminada","banco"}, "rowid = ?",new String[]{""+id}, null,null,null);
            if (cursor.moveToFirst()) {
                do {
                    int id_f = cursor.getInt(0);
                    String descripcion = cursor.getString(1);
                    String token = cursor.getString(2);
                    String digitos = cursor.getString(3);
                    int isDefault = cursor.getInt(4);
                    String banco = cursor.getString(5);
                    tarjetaCredito = new TarjetaCredito(id_f,descripcion, banco,token,digitos,isDefault == 1);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            if(db != null){
                db.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
        return tarjetaCredito;
    }

    /**
     * Accepts the pin when it equals the stored one or when no pin is stored. Any exception,
     * including a null argument, gives false.
     */
    public synchronized boolean checkPin(String pin){
        try {
            PerfilModel perfil = getPerfil();
            String pinUsuario = perfil.pin;
            if(pin.equals(pinUsuario) || pinUsuario == null){
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true when some profile row's pin equals PINDEFAULT, and false otherwise. Errors are
     * rethrown.
     */
    public synchronized boolean userHasSetPin(){
        boolean value = true;
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query("perfil", new String[]{"pin"},"pin = ?", new String[]{PINDEFAULT},null,null,null);
            if (cursor.moveToFirst()) {
                while(cursor.moveToNext()){
                }
            }else{
                value = false;
            }
            cursor.close();
            database.close();
        } catch (Exception ex) {
            if(database != null){
                database.close();
            }
            throw ex;
        }
        return value;
    }

    public synchronized Map<String,String> getFieldsFromTable(String nombreTabla){
        Map<String,String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            final String MY_QUERY = "PRAGMA table_info(" + nombreTabla + ")";
            cursor = getReadableDatabase().rawQuery(MY_QUERY, null);
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexType = cursor.getColumnIndexOrThrow("type");
            cursor.getColumnIndexOrThrow("notnull");
            cursor.getColumnIndexOrThrow("dflt_value");
            while (cursor.moveToNext()) {
                String name = cursor.getString(indexName);
                String type = cursor.getString(indexType);
                map.put(name,type);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Reads the named columns of every row into one map per row. Values are read by declared type,
     * matched case-sensitively against "Float", "TEXT", "String", "Double", "INT" and "INTEGER".
     * Columns with any other type are left out of the map. Errors are logged, and the rows read so
     * far are returned.
     */
    public synchronized ArrayList<Map<String,Object>> getAllMatchesFromTable(String nombreTabla, Map<String,String> campos){
        int columnsNumber = campos.size();
        String[] columnasKeys = new String[columnsNumber];
        int indexKey = 0;
        for(Map.Entry<String,String> entry: campos.entrySet()){
            columnasKeys[indexKey++] = entry.getKey();
        }
        ArrayList<Map<String,Object>> arrayList = new ArrayList<>();
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query(nombreTabla, columnasKeys, null, null, null, null, null);
            if(cursor.getCount() != 0){
                if (cursor.moveToFirst()){
                    do{
                        Map<String, Object> map = new HashMap<>();
                        for (int iterator = 0; iterator < columnsNumber; iterator++)
                        switch(campos.get(columnasKeys[iterator])){
                            case "Float":
                                map.put(columnasKeys[iterator],cursor.getFloat(iterator));
                                break;
                            case "TEXT":
                            case "String":
                                map.put(columnasKeys[iterator],cursor.getString(iterator));
                                break;
                            case "Double":
                                map.put(columnasKeys[iterator],cursor.getDouble(iterator));
                                break;
                            case "INT":
                            case "INTEGER":
                                map.put(columnasKeys[iterator],cursor.getInt(iterator));
                                break;
                        }
                        arrayList.add(map);
                    }while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            if (database != null) {
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
        return arrayList;
    }

    /**
     * Reads every row but fills one shared map, so later rows overwrite earlier keys and the
     * result holds the last row's values. The accepted types differ from those above: "VARCHAR"
     * and "STRING" are read, "String" is not.
     */
    public synchronized Map<String, Object> getFilteredRecordFromTable(String nombreTabla, Map<String,String> campos){
        Map<String, Object> map = new HashMap<>();
        int columnsNumber = campos.size();
        String[] columnasKeys = new String[columnsNumber];
        int indexKey = 0;
        for(Map.Entry<String,String> entry: campos.entrySet()){
            columnasKeys[indexKey++] = entry.getKey();
        }
        SQLiteDatabase database = null;
        try {
            database = getReadableDatabase();
            Cursor cursor = database.query(nombreTabla, columnasKeys, null, null, null, null, null);
            if(cursor.getCount() != 0){
                if (cursor.moveToFirst()){
                    do{
                        for (int iterator = 0; iterator < columnsNumber; iterator++)
                        switch(campos.get(columnasKeys[iterator])){
                            case "Float":
                            map.put(columnasKeys[iterator],cursor.getFloat(iterator));
                                break;
                            case "Double":
                            map.put(columnasKeys[iterator],cursor.getDouble(iterator));
                                break;
                            case "INT":
                            case "INTEGER":
                            map.put(columnasKeys[iterator],cursor.getInt(iterator));
                                break;
                            case "TEXT":
                            map.put(columnasKeys[iterator],cursor.getString(iterator));
                                break;
                            case "VARCHAR":
                            map.put(columnasKeys[iterator],cursor.getString(iterator));
                                break;
                            case "STRING":
                            map.put(columnasKeys[iterator],cursor.getString(iterator));
                                break;
                        }
                    }while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            if (database != null) {
                database.close();
            }
            Services.logger().registrarExcepcion(ex);
        }
        return map;
    }

    /**
     * Page size used by getMensajes. A first load can go past it to reach the oldest unread
     * message.
     */
    private static final int _LIMIT_PAGE_CHAT = 30;
}

/*
 * Hands out one shared instance of each domain, device and logging service through static
 * accessors, creating each on first request. Every accessor follows the same pattern: test its own
 * static field for null, construct the concrete class if needed, store it, and return it, so later
 * calls get that same object. Accessors are independent of one another and may be called in any
 * order, and callers see only the interface types.
 */
package com.QuariMex.Layers.DominioLayer.Factoria;

import com.QuariMex.Layers.DominioLayer.Contrato.IBandejaPushService;
import com.QuariMex.Layers.DominioLayer.Contrato.ICacheService;
import com.QuariMex.Layers.DominioLayer.Contrato.IChatService;
import com.QuariMex.Layers.DominioLayer.Contrato.IContactosService;
import com.QuariMex.Layers.DominioLayer.Contrato.ILoginService;
import com.QuariMex.Layers.DominioLayer.Contrato.IRecuperarPwdService;
import com.QuariMex.Layers.DominioLayer.Contrato.IRegistroService;
import com.QuariMex.Layers.DominioLayer.Contrato.IRegistroValidationService;
import com.QuariMex.Layers.DominioLayer.Contrato.ISugerencias;
import com.QuariMex.Layers.DominioLayer.Contrato.IUbicacionesService;
import com.QuariMex.Layers.DominioLayer.Contrato.IUtilidadesService;
import com.QuariMex.Layers.DominioLayer.Implementacion.BandejaPushService;
import com.QuariMex.Layers.DominioLayer.Implementacion.CacheService;
import com.QuariMex.Layers.DominioLayer.Implementacion.ChatService;
import com.QuariMex.Layers.DominioLayer.Implementacion.ContactosService;
import com.QuariMex.Layers.DominioLayer.Implementacion.LoginService;
import com.QuariMex.Layers.DominioLayer.Implementacion.RecuperarPwdService;
import com.QuariMex.Layers.DominioLayer.Implementacion.RegistroService;
import com.QuariMex.Layers.DominioLayer.Implementacion.SugerenciasService;
import com.QuariMex.Layers.DominioLayer.Implementacion.UbicacionesService;
import com.QuariMex.Layers.DominioLayer.Implementacion.UtilidadesService;
import com.QuariMex.Layers.DominioLayer.Validacion.RegistroValidationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IPreferencesService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.PreferencesService;
import com.QuariMex.Layers.TransversalLayer.Log.Contrato.ILoggerService;
import com.QuariMex.Layers.TransversalLayer.Log.Implementacion.LoggerService;

public class Services {

	/**
	 * Each static field starts null and is filled by its matching accessor; nothing in this class
	 * resets or replaces it afterwards, so an instance lives as long as the class is loaded.
	 */
	private static IRegistroService _registro;
	private static IRegistroValidationService _registroValidation;
	private static ILoggerService _logger;
	private static IRecuperarPwdService _RecuperarPwd;
	private static IUtilidadesService _Utilidades;
	private static IBandejaPushService _bandejaPush;
	private static ILoginService _login;
	private static IContactosService _contactos;
	private static IUbicacionesService _ubicaciones;
	private static IChatService _chat;
	private static ICacheService _cache;
	private static ISugerencias _sugerencias;
	private static IPreferencesService _preferences;


	/**
	 * The first call constructs RegistroService and caches it in _registro; every later call skips
	 * construction and returns the cached object. Switching implementation means editing only the
	 * new expression, since the return type is IRegistroService.
	 */
	public static IRegistroService registro() {
		if (_registro == null) {
			_registro = new RegistroService();
		}

		return _registro;
	}

	/**
	 * Unlike the others, this implementation comes from the Validacion package rather than
	 * Implementacion; the create-once behaviour is the same.
	 */
	public static IRegistroValidationService registroValidation() {
		if (_registroValidation == null) {
			_registroValidation = new RegistroValidationService();
		}

		return _registroValidation;
	}

	/**
	 * The logger comes from the transversal layer but is cached the same way, so every caller of
	 * logger() shares one LoggerService.
	 */
	public static ILoggerService logger() {
		if (_logger == null) {
			_logger = new LoggerService();
		}

		return _logger;
	}

	/**
	 * Accessor names are not uniformly cased (RecuperaPwd and Utilidades start with a capital), so
	 * callers must use them exactly as declared.
	 */
	public static IRecuperarPwdService RecuperaPwd() {
		if (_RecuperarPwd == null) {
			_RecuperarPwd = new RecuperarPwdService();
		}

		return _RecuperarPwd;
	}

	public static IUtilidadesService Utilidades() {
		if (_Utilidades == null) {
			_Utilidades = new UtilidadesService();
		}

		return _Utilidades;
	}

	public static IBandejaPushService bandejaPush() {
		if (_bandejaPush == null) {
			_bandejaPush = new BandejaPushService();
		}

		return _bandejaPush;
	}

	public static ILoginService login() {
		if (_login == null) {
			_login = new LoginService();
		}

		return _login;
	}

	public static IContactosService contactos() {
		if (_contactos == null) {
			_contactos = new ContactosService();
		}

		return _contactos;
	}

	public static IUbicacionesService ubicaciones() {
		if (_ubicaciones == null) {
			_ubicaciones = new UbicacionesService();
		}

		return _ubicaciones;
	}

	public static IChatService chat() {
		if (_chat == null) {
			_chat = new ChatService();
		}

		return _chat;
	}

	public static ICacheService cache() {
		if (_cache == null) {
			_cache = new CacheService();
		}

		return _cache;
	}

	/**
	 * The interface here is ISugerencias, without the Service suffix, but the cached object is a
	 * SugerenciasService.
	 */
	public static ISugerencias sugerencias() {
		if (_sugerencias == null) {
			_sugerencias = new SugerenciasService();
		}

		return _sugerencias;
	}

	/**
	 * Preferences come from the physical phone layer; the lazily created PreferencesService is
	 * returned to every caller.
	 */
	public static IPreferencesService preferences() {
		if (_preferences == null) {
			_preferences = new PreferencesService();
		}

		return _preferences;
	}
}

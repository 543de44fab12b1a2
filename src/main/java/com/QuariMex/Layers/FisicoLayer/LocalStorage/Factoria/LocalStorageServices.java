/*
 * Hands out one shared instance of each local storage service through static accessors. Each
 * accessor creates its object on the first call and returns that same object on every later call.
 * The push, chat and contact services shown here reach the database through the DatabaseService
 * accessor, so asking for any of them also creates the database object if it does not exist yet.
 * Nothing here resets the fields, so each instance lives as long as the class stays loaded.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IBandejaPushLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IChatService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IContactosStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IEmoticonos;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IRegistroLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.ISectores;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.BandejaPushLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.ChatService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.ContactosStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.Emoticonos;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.RegistroLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.Sectores;

// Esta clase reparte, creándolos bajo demanda, los servicios de almacenamiento local.
public class LocalStorageServices {
    /**
     * Cached instances that stay null until their accessor first runs; they are private, so
     * callers reach them only through the accessors.
     */
    private static DatabaseService _databaseService = null;
    private static IBandejaPushLocalStorageService _bandejaPush = null;
    private static IRegistroLocalStorageService _localStorage = null;
    private static IContactosStorageService _contactos = null;
    private static IChatService _chat = null;
    private static IEmoticonos _emoticonos = null;
    private static ISectores _sectores = null;

    /**
     * Builds the database object with the application context from ApplicationService, the name
     * and version constants declared on DatabaseService, and null as the third argument.
     */
    public static DatabaseService DatabaseService() {
        if(_databaseService == null)
            _databaseService = new DatabaseService(ApplicationService.getAppContext(), DatabaseService.DATABASE_NAME, null, DatabaseService.DATABASE_VERSION);
        return _databaseService;
    }

    public static IBandejaPushLocalStorageService bandejaPush() {
        if(_bandejaPush == null)
            _bandejaPush = new BandejaPushLocalStorageService();
        return _bandejaPush;
    }

    public static IRegistroLocalStorageService localStorage() {
        if(_localStorage == null)
            _localStorage = new RegistroLocalStorageService();
        return _localStorage;
    }

    public static IContactosStorageService contactos() {
        if(_contactos == null)
            _contactos = new ContactosStorageService();
        return _contactos;
    }

    /**
     * Uses the same lazy pattern as the other accessors: the first call creates the object and
     * later calls return it.
     */
    public static IEmoticonos emoticonos()
    {
        if(_emoticonos == null)
            _emoticonos = new Emoticonos();
        return _emoticonos;
    }

    public static IChatService chat() {
        if(_chat == null)
            _chat = new ChatService();
        return _chat;
    }

    public static ISectores sectores() {
        if(_sectores == null)
            _sectores = new Sectores();
        return _sectores;
    }

}

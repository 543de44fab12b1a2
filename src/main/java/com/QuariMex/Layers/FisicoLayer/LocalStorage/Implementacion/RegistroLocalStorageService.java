/*
 * Keeps the user's profile in memory, loading it from DatabaseService on the first getPerfil call.
 * persistePerfil, or its background variant, writes the cached copy back. setPerfil swaps the
 * cached copy without writing it. borrarTodo clears both the database and the cache, so the next
 * getPerfil reads from the database again.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IRegistroLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

public class RegistroLocalStorageService implements IRegistroLocalStorageService {
  private PerfilModel _perfil;
  private DatabaseService _db;

  public RegistroLocalStorageService() {
    _db = LocalStorageServices.DatabaseService();
  }

  public PerfilModel getPerfil() throws Exception {
    // The profile is loaded once; later calls return the same object, so edits to it live only in
    // memory until they are persisted.
    if (_perfil == null) {
      _perfil = _db.getPerfil();
    }

    return _perfil;
  }

  public void persistePerfil() {
    if (_perfil != null) {
      _db.persistePerfil(_perfil);
    } else {
      // With no profile in memory, this branch only reads the stored profile without keeping it
      // and logs any failure.
      try {
        _db.getPerfil();
      } catch (Exception e) {
        Services.logger().registrarExcepcion(e);
      }
    }
  }

  public void guardarEstadoPush() throws Exception {
    // With nothing loaded there is no push state to save.
    if(_perfil==null){
      return;
    }
    
    _db.guardarEstadoPush(_perfil);
  }
  
  public void persistePerfilAsync() {
    class Task implements Runnable {
      @Override
      public void run() {
        try {
          RegistroLocalStorageService.this.persistePerfil();
        } catch (Exception e) {
          Services.logger().registrarExcepcion(e);
        }
      }
    }

    Thread thread = new Thread(new Task());
    thread.start();
  }

  public void borrarTodo() {
    _db.borrarTodo();
    _perfil = null;
  }

  public PerfilModel getPerfilCargado() {
    return _perfil;
  }

  public void setPerfil(PerfilModel perfil){
    _perfil=perfil;
  }
}

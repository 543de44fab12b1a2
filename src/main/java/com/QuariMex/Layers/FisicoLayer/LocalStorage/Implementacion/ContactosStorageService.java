/*
 * Stores contacts and groups on top of the shared database object and runs the periodic contact
 * refresh. Most save and delete calls log exceptions instead of throwing them, while bloquear lets
 * them through. actualizarContactosAsync checks on a background thread whether more than 24 whole
 * hours have passed since the profile's last refresh. If so, it starts discovery and then
 * synchronisation on the UI thread and stores a new timestamp when synchronisation calls back. A
 * flag stops a second refresh from starting while one is pending.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import android.app.Activity;
import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IContactosStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

import java.util.ArrayList;
import java.util.Date;

public class ContactosStorageService implements IContactosStorageService {
    private DatabaseService _db;
    /**
     * True from the start of a refresh until the discovery callback runs or the time check fails;
     * while it is true, any further refresh request returns at once.
     */
    private boolean _actualizandoContactos = false;
    /**
     * Compared against whole hours after truncation, so the gap must reach 25 hours before a
     * refresh starts.
     */
    private static final int _MAX_HORAS_ACTUALIZACION = 24;

    public ContactosStorageService() {
        // Taken once per instance from the shared accessor.
        _db = LocalStorageServices.DatabaseService();
    }

    public void guardarContacto(ContactoModel contacto) {
        try {
            _db.guardarContacto(contacto);
        } catch (Exception e) {
            Services.logger().registrarExcepcion(e);
        }
    }

    public void eliminarContacto(int contactoId, int tipoContacto) {
        try {
            // If removing the contact throws, the message cleanup below is skipped and the
            // exception is only logged.
            _db.eliminarContacto(contactoId, tipoContacto);
            // Borramos los mensajes de éste contacto
            _db.eliminarMensajesContactoAsync(contactoId, tipoContacto);
        } catch (Exception e) {
            Services.logger().registrarExcepcion(e);
        }
    }

    public void bloquear(int contactoId, boolean bloquear) throws Exception {
        _db.bloquearContacto(contactoId, bloquear);
    }

    public ArrayList<ContactoModel> getContactos() {
        return _db.getContactos(true);
    }

    public void guardarContactos(ArrayList<ContactoModel> contactos) {
        try {
            // One failing contact ends the loop, so the contacts after it are not saved, while
            // those before it were already saved one by one.
            for(ContactoModel contacto:contactos) {
                _db.guardarContacto(contacto);
            }
        } catch (Exception e) {
            Services.logger().registrarExcepcion(e);
        }
    }

    public void marcarUltimoMensajeYaLeidoAsync(final ConversacionModel conversacion) {
        final class Task implements Runnable {
            public void run() {
                _db.marcarUltimoMensajeYaLeido(conversacion);
            }
        }
        Task task = new Task();
        new Thread(task).start();
    }


    public ContactoModel getContacto(int contactoId) {
        // Returns the first match, or null when the query finds none.
        ArrayList<ContactoModel> contactos = _db.getContactos(contactoId);
        if(contactos.size() != 0)
            return contactos.get(0);
        return null;
    }

    public void guardarEdicionContacto(ContactoModel contacto) {
        _db.guardarEdicionContacto(contacto);
    }

    public ArrayList<ContactoModel> getContactosPorUltimoMensaje() {
        return _db.getContactosPorUltimoMensaje();
    }

    public void actualizarContactosAsync(final Context contexto) {
        // Si ya se esta ejecutando la actualizacion
        if(_actualizandoContactos)
            return;

        _actualizandoContactos = true;
        final class Task implements Runnable {
            public void run() {
                // Si llevamos más de 24 horas sin actualizar los contactos, pedimos una actualización.
                final PerfilModel perfil = Services.registro().getPerfil();
                // Example: a timestamp exactly 25 hours old gives 90,000 seconds, 1,500 minutes
                // and 25 hours, which passes the check. A gap of 24 hours 59 minutes truncates to
                // 24 and does not.
                long miliSegundosUltimaActualizacion = perfil.ultimaActualizacionContactos;
                long miliSegundosAhora = new Date().getTime();
                long segundosUltimaActualizacion = (miliSegundosAhora - miliSegundosUltimaActualizacion) / 1000;
                long minutos = segundosUltimaActualizacion / 60;
                int horas = (int) (minutos / 60);

                if(horas > _MAX_HORAS_ACTUALIZACION) {

                    ((Activity) contexto).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Services.contactos().descubrirContactos(new IAction<ContactoModel>() {
                                @Override
                                public void Do(ContactoModel contacto) {
                                    // Synchronisation starts only when discovery calls back with
                                    // null. Only the synchronisation callback stores the new
                                    // timestamp, and it persists it asynchronously.
                                    if(contacto == null) {
                                        Services.contactos().sincronizarContactos(new IAction<ContactoModel>() {
                                            @Override
                                            public void Do(ContactoModel sincronizado) {
                                                perfil.ultimaActualizacionContactos = new Date().getTime();
                                                Services.registro().persistePerfilAsync();
                                            }
                                        });
                                    }


                                    // The flag is cleared on every discovery callback, whether or
                                    // not it carried a contact, so a new refresh can start before
                                    // synchronisation finishes.
                                    _actualizandoContactos = false;
                                }
                            });
                        }
                    });
                }
                else{
                    _actualizandoContactos = false;
                }
            }
        }
        Task task = new Task();
        new Thread(task).start();
    }

    public void actualizarContactosAsync(Context contexto, boolean esPrimeraOActual) {
        // The boolean is never read. Zeroing the timestamp first makes the refresh that follows
        // pass the time check, unless a refresh is already pending.
        forzarDescubrirContactos();
        actualizarContactosAsync(contexto);
    }

    public void forzarDescubrirContactos() {
        // With no profile nothing changes. Otherwise the zeroed timestamp is persisted through the
        // registry local storage service.
        PerfilModel perfil = Services.registro().getPerfil();
        if(perfil != null) {
            perfil.ultimaActualizacionContactos = 0;
            LocalStorageServices.localStorage().persistePerfil();
        }
    }

    public void setHashContactosNULL() {
        LocalStorageServices.DatabaseService().setHashContactosNULL();
    }

    public ArrayList<ContactoModel> getContactosAlfabeticamente(boolean conGrupos) {
        return _db.getContactosAlfabeticamente(conGrupos);
    }

    public ArrayList<ContactoModel> getContactosEmpresa() {
        return _db.getContactosEmpresa();
    }

    public ContactoModel getGrupo(int id) {
        ArrayList<ContactoModel> contactos = _db.getGrupos(id);
        // Follows the same first-or-null rule as getContacto, but on the group query.
        if(contactos.size() != 0)
            return contactos.get(0);
        return null;
    }

    public void aplicarEventoGrupo(MensajeChatEventoModel mensaje) {
        // Recuperamos el grupo.
        ContactoModel grupo = getGrupo(mensaje.idGrupo);
        if(grupo == null)
            return;

        // Buscamos el integrante.
        ContactoModel integrante = grupo.buscarIntegrante(mensaje.idContacto);
        // Only two cases change the group: an entry event for someone who is not yet a member, and
        // a leave event for a current member. Any other event, such as an entry for an existing
        // member, does nothing.
        if(mensaje.accion == MensajeChatEventoModel._TIPO_EVENTO_ENTRAINTEGRANTE && integrante == null) {
            // Añadir al grupo.
            ContactoModel nuevoIntegrante = new ContactoModel();
            nuevoIntegrante.id = mensaje.idContacto;
            nuevoIntegrante.nombre = mensaje.nombreRemitente;
            if(grupo.integrantes == null)
                grupo.integrantes = new ArrayList<ContactoModel>();
            grupo.integrantes.add(nuevoIntegrante);
            // Guardar el contacto.
            LocalStorageServices.contactos().guardarContacto(grupo);
        }
        else if(mensaje.accion == MensajeChatEventoModel._TIPO_EVENTO_SALEINTEGRANTE && integrante != null) {
            grupo.integrantes.remove(integrante);
            LocalStorageServices.contactos().guardarContacto(grupo);
        }
    }

    public void silenciarGrupo(int idGrupo, Date hasta) {
        _db.setSilencioGrupo(idGrupo, hasta);
    }

    public Date getSilencioGrupoHasta(int idGrupo) {
        return _db.getSilencioGrupoHasta(idGrupo);
    }

    public void asignarFoto(int idGrupo, String localImagenString) {
        _db.setFotoGrupo(idGrupo, localImagenString);
    }

    public void setDelegadoCambiosEnContactos(IAction<Void> delegado) {
        // The delegate is handed to the database object, which decides when to call it.
        _db.setDelegadoCambiosEnContactos(delegado);
    }

}

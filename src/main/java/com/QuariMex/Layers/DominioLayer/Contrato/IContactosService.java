/*
 * Contact and group contract. Local lookups return a ContactoModel or a list directly, while the
 * callback-taking operations return nothing and answer through IAction or IActionEx. Groups are
 * also carried as ContactoModel, through getGrupo and actualizarGrupoAsync, while
 * getGruposContactoAsync delivers GrupoMultidifusionModel lists. Change notifications go to the
 * single IAction<Void> set with setDelegadoCambiosEnContactos.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Exception.ConexionRequeridaException;
import com.QuariMex.Layers.DominioLayer.Exception.NumeroTelefonoIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoQueryModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;

import java.util.ArrayList;
import java.util.Date;

public interface IContactosService {
    /**
     * sincronizarContactos and descubrirContactos both hand ContactoModel values to f instead of
     * returning a list.
     */
    void sincronizarContactos(IAction<ContactoModel> f);
    void getMensajesSinLeer(ContactoModel c, IAction<Integer> f);
    void setHashContactosNULL();
    void descubrirContactos(IAction<ContactoModel> f);
    void guardarContacto(ContactoModel c);
    void guardarEdicionContacto(ContactoModel c);
    void getGruposServidor(ArrayList<Integer> idGrupos);
    void getContactosServidor(ArrayList<Integer> idContactos);
    /**
     * Takes the same kind of id list as getContactosServidor, but completes through f with a
     * Boolean instead of returning nothing synchronously.
     */
    void getContactosServidorAsync(ArrayList<Integer> nuevosContactos, IAction<Boolean> f);

    ContactoModel getContacto(int idContacto);

    String RutaFotoProcesada(String path);
    ArrayList<ContactoModel> getContactos();
    ContactoModel getGrupo(int idgrupo);
    ArrayList<ContactoModel> getContactosPorUltimoMensaje();
    ArrayList<ContactoModel> getContactosEmpresa();
    ArrayList<ContactoModel> getContactosAlfabeticamente(boolean boolOrganizaChatsGrupo);
    void guardarSuscripciones(ArrayList<String> altas, ArrayList<String> bajas, IAction<Boolean> f);
    void asignarFotoAsync(int idContacto, String fichero, IAction<Boolean> f);
    void actualizarGrupoAsync(ContactoModel c, IActionEx<ContactoModel> f);
    void eliminarContacto(int idContacto, int idTipo);
    /**
     * This is the only method here that declares ConexionRequeridaException. It can therefore fail
     * at call time, in addition to reporting its Boolean result through f.
     */
    void bloquearContacto(int idContacto, boolean bloquear, IAction<Boolean> f) throws ConexionRequeridaException;
    void getGruposContactoAsync(int idContacto, IAction<ArrayList<GrupoMultidifusionModel>> f);
    Date getSilencioGrupoHasta(int idGrupo);
    /**
     * tipoSilencio is a plain int. The resulting Date arrives through IActionEx, and
     * getSilencioGrupoHasta returns a Date synchronously for a group id.
     */
    void silenciarGrupoAsync(int idGrupo, int tipoSilencio, IActionEx<Date> f);
    void abandonarGrupoAsync(int idGrupo, int tipoGrupo, IAction<Boolean> f);
    /**
     * Declares the phone, mail and nick validation exceptions next to the general Exception, so
     * callers can catch each case by type.
     */
    ContactoModel nuevoContacto(String nombre, String telefono, String email)
            throws Exception, NumeroTelefonoIncorrectoException,RegistroMailIncorrectoException, RegistroNickIncorrectoException;
    ContactoModel agregarContacto(ContactoQueryModel contactoEncontrado) throws Exception;

    void setDelegadoCambiosEnContactos(IAction<Void> f);

    void marcarUltimoMensajeYaLeidoAsync(ConversacionModel conv);
}

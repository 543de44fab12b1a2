/*
 * Registration and profile contract. Checks on mail, phone, nick and country return booleans,
 * throw, or answer through IAction callbacks, and several callbacks receive an Exception value as
 * their result. The PerfilModel is exposed through getPerfil, getPerfilCargado and setPerfil,
 * while persistePerfilAsync returns nothing. Push registration is split into
 * notificaRegistrarPush, notificaQuitarPush and sincronizarPush.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;

public interface IRegistroService {
    String getSufijoNick();

    PerfilModel getPerfil();
    void cerrarSesion(IAction<Void> f);

    void eliminarCuentaAsync(String idUsuario, IActionEx<Void> f);

    void buscarUsuarioPorEmailValidado(String textoEmail, IAction<PerfilModel> f);

    void buscarUsuarioPorTelefonoValidado(String textoTelefono, IAction<PerfilModel> f);

    boolean estaConfirmadoMailOTelefono() throws Exception;

    boolean registroPorTelefonoDisponible();

    boolean passwordOK();

    void enviarDireccionMailParaConfirmacion(String textoEmail, IAction<String> f) throws RegistroMailIncorrectoException;

    /**
     * setPais takes a country id string and returns nothing. setPaisAsync takes a PaisModel and
     * passes an Exception value to f.
     */
    void setPais(String idPais, String codigoArea);
    void setPaisAsync(PaisModel pais, String codigoArea, IAction<Exception> f);

    boolean PaisEspecificado();

    PerfilModel getPerfilCargado();

    void validarTelefono(String numero, IAction<Exception> f);

    void validarEmail(String email, IAction<Exception> f);

    void aceptarUltimasCondiciones();

    void comprobarCodigoArea(IAction<Boolean> f);

    void comprobarCredencialesIntranet(IAction<String> f);

    /**
     * Sends the new user's data and passes an Integer to f. The next method takes an Integer, the
     * same type f receives here, and declares Exception.
     */
    void envioDatosUsuario(String nick, String nombre, String pwd, String tel, String email, IAction<Integer> f) throws Exception;
    void envioDatosUsuarioException(Integer i) throws Exception;


    /**
     * The mail key is checked through f. The two methods after it take no key: one returns a
     * boolean and the other returns nothing.
     */
    void compruebaClaveValidacionMail(String clave, IAction<Boolean> f) throws Exception;
    boolean tieneClaveValidarMail();
    void borrarClaveValidacionMail();

    void persistePerfilAsync();

    void notificaRegistrarPush(String s) throws Exception;
    void notificaQuitarPush() throws Exception;

    void registraUsuarioEnTelefono() throws Exception;

    void mailOcupado(String mail, IAction<Boolean> f);
    /**
     * Unlike mailOcupado, the nick check also declares Exception.
     */
    void nickOcupado(String nick, IAction<Boolean> f) throws Exception;

    /**
     * Returns a URL synchronously from a value, while obtenerUrlBuscarColegio delivers a URL
     * string through f.
     */
    String componerUrlBurcarColegio(String valor);
    void obtenerUrlBuscarColegio(IAction<String> f);

    boolean confirmado();

    boolean estaGuardadaPrivacidad() throws Exception;

    boolean estaElUsuarioRegistrado() throws Exception;

    String getUrlMasInfoSoyProfesor();

    void getFBAccountKitActivado(IAction<Boolean> f);

    void getLineaAsync(String value, IAction<String> f);

    void setPerfil(PerfilModel p);

    void sincronizarPush();
}

/*
 * Password-recovery contract using SMS, mail and a recovery key. Most steps take an
 * IAction<Exception>, so the outcome reaches the caller as an Exception value passed to the
 * callback. The SMS methods also take an Android Activity and a country string.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import android.app.Activity;

import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;

public interface IRecuperarPwdService {

    void esperaTelefonoConfirmado(IAction<Exception> f);

    void envioSMSValidarSinUsuario(String s, Activity a, String pais, IAction<Exception> ok);

    void enviaDireccionMailRecuperarPwd(String text, IAction<Exception> f) throws RegistroMailIncorrectoException;

    /**
     * Unlike most methods here, this one has no callback and can report a failure only by
     * throwing.
     */
    void compruebaClaveRecuperarPwd(String clave) throws Exception;

    void esperaAutorizacionPoderCambiarPwd(IAction<Exception> valueCallback);

    void enviarNuevaPwd(String pwd, IAction<Exception> f) throws Exception ;

    /**
     * Returns a boolean synchronously and declares nothing.
     */
    boolean compruebaPwdActual(String pwd);

    /**
     * Unlike the other SMS method, it also takes the phone number after the callback.
     */
    void envioSMSRecuperarPwd(String textoSMS, Activity a, String pais, IAction<Exception> f, String smsTelefono);
}

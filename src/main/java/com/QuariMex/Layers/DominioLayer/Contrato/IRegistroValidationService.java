/*
 * Synchronous validation of registration input. Each method returns normally or throws a
 * registration exception, except validaPwd, which returns a boolean and declares nothing.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Exception.NumeroTelefonoIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNombreIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroPwdDistintasException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroPwdIncorrectaException;
import com.QuariMex.Layers.DominioLayer.Modelo.DatosRegistroModel;

public interface IRegistroValidationService {
    /**
     * Checks a whole DatosRegistroModel and can throw the password-mismatch, nick, password and
     * name exceptions. Mail and phone have their own methods and exceptions.
     */
    void validaFormularioRegistro(DatosRegistroModel datosRegistroModel) throws RegistroPwdDistintasException, RegistroNickIncorrectoException, RegistroPwdIncorrectaException, RegistroNombreIncorrectoException;
    void validaDireccionMailRegistro(String direccionMail) throws RegistroMailIncorrectoException;
    void validaTelefono(String n) throws NumeroTelefonoIncorrectoException;
    boolean validaPwd(String clave);
    /**
     * Throws the same nick exception that validaFormularioRegistro declares.
     */
    void comprobarNick(String nick) throws RegistroNickIncorrectoException;
}

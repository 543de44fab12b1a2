/*
 * Handles login, version checks and center search over the web service, the push-sync service and
 * the stored profile. Both Login overloads call loginAsync and translate its callback for the
 * caller: on success they start push synchronization and pass the result on, but each overload
 * reports failures differently. The version checks read the minimum and published versions that
 * setVersionMinima and setVersionActual store in the profile, and compare them with the running
 * app version through compararVersiones. Every callback to delegado is skipped when delegado is
 * null.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.ILoginService;
import com.QuariMex.Layers.DominioLayer.Exception.LoginUsuarioOPwdNoValidosException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.HashMap;

public class LoginService implements ILoginService {

    /**
     * Login usuario
     *
     * @param usuario
     * @param pwd
     * @param delegado
     */
    public void Login(String usuario, String pwd, final IActionEx<Integer> delegado) {
        WebServiceServices.Web().loginAsync(usuario, pwd, new IActionEx<Integer>() {
            @Override
            public void Do(Integer resul) {
                // A result of 0 means the credentials were rejected and becomes
                // LoginUsuarioOPwdNoValidosException; any other value is passed on unchanged after
                // push sync is started.
                if (resul.equals(0))
                    //No se ha conseguido login, usuario o pwd incorrectos
                {
                    if (delegado != null) {
                        delegado.Error(new LoginUsuarioOPwdNoValidosException());
                    }
                } else {
                    //Sincronizamos Push en Thread NO GUI
                    PhoneServices.GCM().sincronizarPushAsync();

                    //Devolvemos comprobaciones OK
                    if (delegado != null) {
                        delegado.Do(resul);
                    }
                }
            }

            @Override
            public void Error(Exception ex) {
                // Web-service errors reach the caller unchanged here, unlike in the automatic
                // login below.
                if (delegado != null) {
                    delegado.Error(ex);
                }
            }
        });

    }

    /**
     * Login automatico.
     */
    public void Login(final IActionEx<Integer> delegado) {
        //Login con WEB
        WebServiceServices.Web().loginAsync(new IActionEx<Integer>() {
            @Override
            public void Do(Integer resul) {
                //Sincronizamos Push en Thread NO GUI
                PhoneServices.GCM().sincronizarPushAsync();

                //Devolvemos resultado
                if (delegado != null) {
                    delegado.Do(resul);
                }
            }

            // Automatic login never reports an error: any failure becomes Do(0), the same value a
            // rejected login gives, so callers fall back to manual login.
            @Override
            public void Error(Exception ex) {
                if (delegado != null) {
                    //Hay que hacer login manual
                    delegado.Do(0);
                }

            }
        });

        //Sincronizamos Push en Thread NO GUI
        PhoneServices.GCM().sincronizarPushAsync();
    }

    /**
     * Returns true only when a non-empty minimum version is stored and it is greater than the app
     * version; for example, minimum "2.1" against app "2.0.5" compares 1 > 0 at the second part,
     * so the app is obsolete.
     */
    public boolean esVersionObsoleta() {
        PerfilModel perfil = Services.registro().getPerfil();

        //Comparamos version minima con la version actual de la app
        if (perfil.versionMinima != null && !perfil.versionMinima.equals("")) {
            if (compararVersiones(perfil.versionMinima, ApplicationService.getAppVersion()) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test as esVersionObsoleta, but against the published version, so true means a newer
     * release exists rather than that the app must update.
     */
    public boolean hayActualizacion() {
        PerfilModel perfil = Services.registro().getPerfil();

        //Comparamos version actual publicada con la version actual de la app
        if (perfil.versionActual != null && !perfil.versionActual.equals("")) {
            if (compararVersiones(perfil.versionActual, ApplicationService.getAppVersion()) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from an empty map so that a failing web call is logged and gives an empty result
     * instead of an exception.
     */
    public HashMap<String, String> BuscarCentros(String nombrepar) {
        HashMap<String, String> resul = new HashMap<String, String>();

        try {
            resul = WebServiceServices.Web().buscarCentros(nombrepar);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }

        return resul;
    }

    /**
     * Compares dot-separated numeric versions part by part and returns 1, -1 or 0. When one
     * version runs out of parts first it counts as the smaller one, so "1.2" against "1.2.0"
     * reaches i = 2 with elements1.length 2 and returns -1.
     */
    private int compararVersiones(String version1, String version2) {
        // The dot sits in a character class because split takes a regular expression, where a bare
        // dot would match every character.
        String patron = "[.]";

        String[] elements1 = version1.split(patron);
        String[] elements2 = version2.split(patron);

        int items = elements1.length > elements2.length ? elements1.length : elements2.length;
        for (int i = 0; i < items; i++) {
            try {
                if (elements1.length <= i) {
                    return -1;
                }
                if (elements2.length <= i) {
                    return 1;
                }

                if (Integer.parseInt(elements1[i]) > Integer.parseInt(elements2[i])) {
                    return 1;
                } else if (Integer.parseInt(elements1[i]) < Integer.parseInt(elements2[i])) {
                    return -1;
                }
            } catch (Exception e) {
                // Asumir error parseando números --> números iguales
                return 0;
            }
        }
        return 0;
    }

    /**
     * The profile is persisted only when the value changes, which avoids an asynchronous write on
     * every call; the debug log is written either way.
     */
    public void setVersionMinima(String version) {
        PerfilModel perfil = Services.registro().getPerfil();

        //Aseguramos que esté configurada la version minima en local
        if (perfil.versionMinima == null || !perfil.versionMinima.equals(version)) {
            perfil.versionMinima = version;

            //Persistimos
            Services.registro().persistePerfilAsync();

        }

        Services.logger().debug("LoginService.setVersionMinima", "Estableciendo versión mínima a: " + version);
    }


    /**
     * Mirrors setVersionMinima for the published version that hayActualizacion reads.
     */
    public void setVersionActual(String version) {
        PerfilModel perfil = Services.registro().getPerfil();

        //Aseguramos que esté configurada la version actual en local
        if (perfil.versionActual == null || !perfil.versionActual.equals(version)) {
            perfil.versionActual = version;

            //Persistimos
            Services.registro().persistePerfilAsync();

        }

        Services.logger().debug("LoginService.setVersionActual", "Estableciendo versión actual a: " + version);
    }

    /**
     * Verificar usuario y contraseña en la intranet
     *
     * @param usuario
     * @param pwd
     * @param centro
     * @param delegado
     */
    public void verificarIntranet(String usuario, String pwd, String centro, final IAction<String[]> delegado) {
        // Passes straight through to the web service, so delegado receives whatever string array
        // it produces.
        WebServiceServices.Web().verificarIntranet(usuario, pwd, centro, delegado);
    }

}

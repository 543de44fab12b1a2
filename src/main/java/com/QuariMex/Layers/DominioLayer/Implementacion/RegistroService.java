/*
 * Handles registration and the account lifecycle. It reads and writes the locally stored profile
 * through a store obtained in the constructor, and forwards checks, submissions and lookups to
 * web-service calls. The phone layer supplies the country, SIM state, position and push sync. Most
 * network calls run on a new Thread or an AsyncTask and report through IAction callbacks, so
 * results usually arrive off the caller's thread. A successful phone or mail validation sets a
 * static just-registered flag shared by all instances. Push changes are written into the profile
 * as a pending state and then handed to sincronizarPush.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.IRegistroService;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroClaveValidacionIncorrectaException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroClaveValidacionIntentosException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickOcupadoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNombreIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.SinCodigoAreaException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.IRegistroLocalStorageService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoDisponibleException;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.flavors.applicationFlavor;

import java.util.ArrayList;

public class RegistroService implements IRegistroService
{
    /**
     * Profile store taken once at construction; several methods instead call
     * LocalStorageServices.localStorage() again directly.
     */
    private IRegistroLocalStorageService _localStorage;
    /**
     * Static, so every instance sees the same value; set after a successful phone or mail
     * validation and read through getRecienRegistrado.
     */
    private static boolean _recienRegistrado = false;


    public RegistroService()
    {
        _localStorage = LocalStorageServices.localStorage();
    }
    public static void setRecienRegistrado()
    {
        _recienRegistrado = true;
    }
    public static void unsetRecienRegistrado()
    {
        _recienRegistrado = false;
    }
    public boolean estaElUsuarioRegistrado() throws Exception
    {
        try
        {
            PerfilModel perfil = _localStorage.getPerfil();
            // A profile id of 0 marks a user who has not registered; a storage error is logged and
            // rethrown to the caller.
            return perfil.id != 0;
        }
        catch( Exception e)
        {
            Services.logger().registrarExcepcion(e);
            throw e;
        }
    }


    public void nickOcupado(String nick, IAction<Boolean> callback) throws Exception
    {
        WebServiceServices.Web().nickOcupadoAsync(nick, callback);
    }
    public void enviarDireccionMailParaConfirmacion(String mail, IAction<String> callback) throws RegistroMailIncorrectoException
    {
            // Validation throws RegistroMailIncorrectoException for a bad address before the
            // request, so no mail is sent in that case.
            Services.registroValidation().validaDireccionMailRegistro(mail);
            WebServiceServices.Web().enviarMailParaConfirmacionAsync(mail, callback);
    }

    public void registraUsuarioEnTelefono() throws Exception
    {
            _localStorage.persistePerfil();
    }
    /**
     * Builds the suffix that envioDatosUsuario appends to the nick before sending it.
     */
    public String getSufijoNick()
    {
        String sufijo = ".tokapp.es";
        String sufijoPais = PhoneServices.dispositivo().getISOCountry();

        // The flavor flag takes precedence, so the device country is ignored in that build.
        if (applicationFlavor.EsNavarra)
        {
            sufijo = ".educa.navarra";
        }
        else
        {
            switch (sufijoPais)
            {
                case "ES":
                case "PT":
                case "AR":
                case "AU":
                case "BE":
                case "BO":
                case "BG":
                case "US":
                case "CL":
                case "CO":
                case "CR":
                case "CY":
                case "CZ":
                case "DK":
                case "DO":
                case "EC":
                case "SV":
                case "FI":
                case "FR":
                case "DE":
                case "GR":
                case "GT":
                case "HN":
                case "HU":
                case "IS":
                case "IE":
                case "IL":
                case "IT":
                case "MX":
                case "NI":
                case "PA":
                case "PY":
                case "PE":
                case "PH":
                case "PL":
                case "RU":
                case "SE":
                case "CH":
                case "UY":
                case "VE":
                    // A listed country yields a suffix ending in its lower-cased code, e.g. "MX"
                    // gives one ending in ".mx".
                    sufijo = ".tokapp." + sufijoPais.toLowerCase();
                    break;
                // Both "UK" and "GB" map to the same suffix ending in ".uk".
                case "UK":
                case "GB":
                    sufijo = ".tokapp.uk";
                    break;
                // Any unlisted country gets the same suffix as the initial value.
                default:
                    sufijo = ".tokapp.es";
            }
        }
        return sufijo;
    }
    /**
     * Hashes the password to MD5 and sends the nick with its suffix. The delegate receives the
     * server's return code, or, after a 0, the outcome of a follow-up validation.
     */
    public void envioDatosUsuario(String nick, String nombre, String password, final  String telefono, final String email, final IAction<Integer> delegado) throws Exception
    {
        String passwordMD5 = Services.Utilidades().md5(password);
        WebServiceServices.Web().envioDatosUsuarioAsync(nick + getSufijoNick(), nombre, passwordMD5, new IAction<Integer>() {
            @Override
            public void Do(Integer returnCode){
                // Only server code 0 leads on to validation. A phone number takes precedence over
                // an email, and each branch returns so that the delegate is called exactly once.
                if (returnCode == 0)
                {
                    if (telefono != null && !telefono.equals(""))
                    {
                        validarTelefono(telefono, new IAction<Exception>(){
                            public void Do(Exception error)
                            {
                                if(error != null) {
                                    Services.logger().registrarExcepcion(error);
                                    // A failed validation is logged and reported as code 1, which
                                    // envioDatosUsuarioException turns into a plain Exception.
                                    delegado.Do(1);
                                }else
                                    delegado.Do(0);
                            }
                        });
                        return;
                    }
                    if (email != null && !email.equals(""))
                    {
                        validarEmail(email, new IAction<Exception>(){
                            public void Do(Exception error) {
                                if(error != null) {
                                    Services.logger().registrarExcepcion(error);
                                    delegado.Do(1);
                                }else
                                    delegado.Do(0);
                            }
                        });
                        return;
                    }
                }
                // Reached for a non-zero code, or for 0 when neither a phone nor an email was
                // given.
                delegado.Do(returnCode);
            }
        });
    }
    /**
     * Turns a return code from envioDatosUsuario into an exception. 0 and any unlisted code return
     * normally; for example, 8 throws RegistroNickOcupadoException and 6 throws
     * RegistroNickIncorrectoException.
     */
    public void envioDatosUsuarioException(Integer returnCode) throws Exception
    {
        switch (returnCode)
        {
            case 0:
                return;
            case 1:
                throw new Exception();
            case 6:
                throw new RegistroNickIncorrectoException();
            case 8:
                throw new RegistroNickOcupadoException();
            case 10:
                throw new RegistroNombreIncorrectoException();
            default:
                return;
        }
    }
    public void mailOcupado(String mail, IAction<Boolean> callback)
    {
        WebServiceServices.Web().mailOcupadoAsync(mail, callback);
    }
    public void compruebaClaveValidacionMail(String clave,IAction<Boolean> callback) throws Exception
    {
            PerfilModel perfil = _localStorage.getPerfil();
            // More than 2 earlier attempts throws before the key is compared, so with a stored
            // count of 3 even a correct key is refused.
            if (perfil.intentosClaveMail > 2)
                throw new RegistroClaveValidacionIntentosException();
            // The counter is raised on the in-memory profile before the comparison, so a wrong key
            // still counts as an attempt; nothing in this method persists it.
            perfil.intentosClaveMail++;

            if (perfil.claveMail.compareTo(clave) != 0)
                throw new RegistroClaveValidacionIncorrectaException();

            // Checked only after the key matches, since the server call needs the stored address.
            if(perfil.mail==null || perfil.mail.equals(""))
                throw new Exception("El email del usuario no está asignado en el perfil.");

            WebServiceServices.Web().compruebaClaveValidacionAsync(perfil.mail, clave, callback);

    }
    public boolean estaConfirmadoMailOTelefono() throws Exception
    {
            PerfilModel perfil = _localStorage.getPerfil();
             // True when a mail is present and either non-empty or has no pending key (claveMail
             // null), or when a non-empty phone is stored. For example, mail "" with claveMail
             // null counts as confirmed.
             return (perfil.mail != null && ( !perfil.mail.equals("") || perfil.claveMail == null)) ||
                    (perfil.telefono != null && !perfil.telefono.equals(""));
    }
    public PerfilModel getPerfil()
    {
        PerfilModel perfil = new PerfilModel();
        try
        {
            // If the store throws, the exception is only logged and the new empty PerfilModel
            // created above is returned.
            perfil = _localStorage.getPerfil();
        }
        catch( Exception e )
        {
            Services.logger().registrarExcepcion(e);
        }
        return perfil;
    }
    public void notificaRegistrarPush(String token) throws Exception
    {

        // An empty token is ignored. Otherwise the token is stored, marked pending registration,
        // and only the push state is saved.
        if (token.equals("")) return;
        PerfilModel perfil= _localStorage.getPerfil();
        perfil.push = token;
        // 1: push pendiente de activar
        perfil.push_state = perfil.PUSH_STATE_REGISTRAR;
        _localStorage.guardarEstadoPush();
    }

    public void notificaQuitarPush() throws  Exception
    {
        PerfilModel perfil= _localStorage.getPerfil();

        // Without a stored token there is nothing to remove; otherwise the state is marked pending
        // removal and saved.
        if( perfil==null ) return;
        if( perfil.push == null || perfil.push.equals("") ) return;
        // 2: push pendiente de desactivar
        perfil.push_state = perfil.PUSH_STATE_QUITAR;

        _localStorage.guardarEstadoPush();
    }
    public void sincronizarPush()
    {
        PhoneServices.GCM().sincronizarPushAsync();
    }
    public boolean registroPorTelefonoDisponible( )
    {
        // With the flavor's phone-validation flag set, the SIM check is skipped; otherwise a
        // SIMNoDisponibleException makes phone registration unavailable.
        if( applicationFlavor.ValidarTelefonoConFBAccountkit )
            return true;

        try
        {
            PhoneServices.sms().checkSIM();
        }
        catch( SIMNoDisponibleException e )
        {
            return false;
        }
        return true;
    }

    @Override
    public void persistePerfilAsync() {
        // Saves the profile asynchronously, then starts a push sync.
        LocalStorageServices.localStorage().persistePerfilAsync();
        sincronizarPush();
    }

    public void eliminarCuentaAsync(String email, final IActionEx<Void> delegado)
    {
       // On server success the push is cleared, synced, local storage is wiped and the device
       // country reset before the delegate is notified. On failure only the error is forwarded and
       // local data is kept.
       WebServiceServices.Web().eliminarCuentaAsync(email, new IActionEx<Void>() {
           @Override
           public void Do(Void unused) {
               // A failure while marking push removal is logged so the sync and the wipe still
               // happen.
               try
               {  notificaQuitarPush();
               }
               catch( Exception e)
               {
                   Services.logger().registrarExcepcion(e);
               }
               sincronizarPush();
               LocalStorageServices.localStorage().borrarTodo();
               PhoneServices.dispositivo().setISOCountry(null);
               if(delegado!=null)
                   delegado.Do(null);
           }

           @Override
           public void Error(Exception e) {
               if(delegado!=null)
                   delegado.Error(e);
           }
       });
    }
    public void borrarClaveValidacionMail()
    {
        WebServiceServices.Web().borraClaveValidacionMail();
    }
    @Override
    public PerfilModel getPerfilCargado()
    {
        return LocalStorageServices.localStorage().getPerfilCargado();
    }

    public void cerrarSesion(final IAction<Void> delegado)
    {
        // Same local cleanup as after account deletion, without a server call or country reset.
        // The Runnable is invoked through run(), so it executes on the caller's thread before
        // cerrarSesion returns.
        new Runnable() {
            @Override
            public void run() {
                try
                {  notificaQuitarPush();
                } catch( Exception e )
                {
                    Services.logger().registrarExcepcion(e);
                }
                sincronizarPush();
                LocalStorageServices.localStorage().borrarTodo();
                if(delegado!=null)
                    delegado.Do(null);
            }
        }.run();
    }


    public boolean tieneClaveValidarMail()
    {
        try
        {
            PerfilModel perfil = _localStorage.getPerfil();
            // A non-null claveMail means a mail key is pending. A storage error is logged at debug
            // level and yields false.
            return  (perfil.claveMail != null);
        }
        catch(Exception e)
        {
            Services.logger().debug("Registro Service: ", e.toString());
        }
        return false;
    }
    public void getLineaAsync(final String pais, final IAction<String> delegado) {
        // Fetches the SMS line for the country on the AsyncTask thread pool. An error is printed,
        // and the delegate then receives null in onPostExecute on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String linea = null;
                try {
                    linea = WebServiceServices.Web().getLineaSMS(pais);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return linea;
            }

            @Override
            protected void onPostExecute(String linea) {
                if (delegado != null)
                    delegado.Do(linea);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getUrlMasInfoSoyProfesor()
    {
        String url="";
        try
        {
            // If the lookup throws, the empty string set above is returned.
            url = ApplicationService.getProfesorInfoUrl();
        }
        catch( Exception e )
        {
            Services.logger().registrarExcepcion(e);
        }
        return url;
    }

    @Override
    public boolean confirmado() {
        try
        {
            // Any exception from the confirmation check is logged and turned into false.
            return estaConfirmadoMailOTelefono();
        }
        catch( Exception e)
        {
            Services.logger().registrarExcepcion(e);
        }
        return false;
    }

    @Override
    public boolean estaGuardadaPrivacidad() throws Exception
    {
        // Returns false unconditionally.
        return false;
    }

    @Override
    public boolean passwordOK() {
        try
        {
            PerfilModel perfil = getPerfil();
            // A missing or unregistered profile (id 0) counts as OK; otherwise a non-empty
            // password hash is required. Exceptions are logged and also count as OK.
            return   perfil == null ||  perfil.id == 0 ||  (perfil.pwdHash!=null && !perfil.pwdHash.isEmpty());
        }
        catch(Exception e)
        {
            Services.logger().registrarExcepcion(e);
            return true;
        }
    }

    @Override
    public void aceptarUltimasCondiciones() {
        PerfilModel perfil = getPerfil();
        if(perfil != null){
            // Copies the latest terms version into the accepted field, then persists the profile
            // synchronously.
            perfil.ultimasCondicionesAceptadas = perfil.ultimasCondiciones;
            LocalStorageServices.localStorage().persistePerfil();
        }

    }

    public void setPaisAsync(final PaisModel pais, final String codigoArea, final IAction<Exception> finalizado)
    {
        // Runs on a new thread, so finalizado is called off the caller's thread. A country that
        // requires an area code fails with SinCodigoAreaException when the code is null or blank.
        Runnable tarea = new Runnable() {
            @Override
            public void run() {
                if ((pais.pedirCodigoArea) && (codigoArea == null || codigoArea.trim().equals("") )) {
                    finalizado.Do(new SinCodigoAreaException());
                    return;
                }
                try {
                    PerfilModel perfil = getPerfil();
                    // Before registration the country and area code go only to the device
                    // settings. Once an id exists, setPais stores them in the profile and updates
                    // the server.
                    if (perfil == null || perfil.id == 0)
                    {
                        PhoneServices.dispositivo().setISOCountry(pais.sufijo);
                        PhoneServices.dispositivo().setCodigoArea(codigoArea);
                    }
                    else
                    {
                        setPais(pais.sufijo, codigoArea);
                    }
                    finalizado.Do(null);
                }
                catch (Exception e)
                {
                    finalizado.Do(e);
                }
            }
        };
        Thread tareaAsync = new Thread(tarea);
        tareaAsync.start();
    }


    @Override
    public void setPais(String sufijoPais, String codigoArea)
    {
        PerfilModel perfil = getPerfil();
        if (perfil != null)
        {
            // The country is stored lower-cased, e.g. "ES" becomes "es". The local save happens
            // before the server profile update.
            perfil.pais = sufijoPais.toLowerCase();
            perfil.codigoArea = codigoArea;
            LocalStorageServices.localStorage().persistePerfil();
            WebServiceServices.Web().actualizaPerfil();
        }
    }

    /**
     * Reports true only when the profile lacks an area code and its country, found by suffix in
     * the country list, requires one. A null list, an unknown country or an existing code reports
     * false.
     */
    @Override
    public void comprobarCodigoArea(final IAction<Boolean> completado)
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final PerfilModel perfil = getPerfil();
                if (perfil != null)
                {
                    if (perfil.codigoArea == null || perfil.codigoArea.trim().equals(""))
                    {
                        Services.Utilidades().getPaises(new IAction<ArrayList<PaisModel>>() {
                            @Override
                            public void Do(ArrayList<PaisModel> listaPaises) {
                                if (listaPaises != null)
                                {
                                    int indexPais = PaisModel.indexOfSufijo(listaPaises, perfil.pais);
                                    if (indexPais != -1)
                                    {
                                        final PaisModel pais = listaPaises.get(indexPais);
                                        if (pais.pedirCodigoArea)
                                            completado.Do(true);
                                        else
                                            completado.Do(false);
                                    }
                                    else
                                        completado.Do(false);
                                }
                                else
                                    completado.Do(false);
                            }
                        });
                    }
                    else
                        completado.Do(false);
                }
                else
                    completado.Do(false);
            }
        };
        Thread hilo = new Thread(r);
        hilo.start();
    }
    @Override
    public boolean PaisEspecificado() {
        return PhoneServices.dispositivo().paisEspecificado();
    }

    /**
     * Runs the credential check on a new thread. A non-empty server answer is passed straight on;
     * an empty one triggers an intranet login with the stored school credentials, after which the
     * check is repeated.
     */
    public void comprobarCredencialesIntranet(final IAction<String> completado) {

        Runnable r = new Runnable() {
            @Override public void run () {
                try {
                    final String respuesta = WebServiceServices.Web().comprobarCredencialesIntranet(getPerfil());
                    if (!respuesta.equals("")) {
                        completado.Do(respuesta);
                    }
                    else {

                        Services.login().verificarIntranet(getPerfil().userSchool, getPerfil().pwdSchool, getPerfil().centroIntranet, new IAction<String[]>() {
                            @Override
                            public void Do(final String[] tokens) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                    try {

                                        // Only tokens[0] is used. The token goes into the profile,
                                        // the check is retried with it, and the profile is then
                                        // persisted asynchronously with a push sync.
                                        getPerfil().tokenIntranet = tokens[0];
                                        String respuestaTrasToken = WebServiceServices.Web().comprobarCredencialesIntranet(getPerfil());
                                        persistePerfilAsync();
                                        completado.Do(respuestaTrasToken);
                                    } catch (Exception e) {
                                        Services.logger().registrarExcepcion(e);
                                        // A failure after login is logged and reported as an empty
                                        // string, as is any failure in the first check.
                                        completado.Do("");
                                    }
                                    }
                                };
                                new Thread(r).start();
                         }
                        });
                    }
                } catch (Exception e) {
                    Services.logger().registrarExcepcion(e);
                    completado.Do("");
                }
            }
        };
        new Thread(r).start();
    }

    @Override
    public void getFBAccountKitActivado(final IAction<Boolean> completado)
    {
        // Without a callback there is nothing to report, so no thread is started.
        if ( completado == null )
          return;

        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                  // Queries with the device country lower-cased and the app's HTTP name; any error
                  // is logged and reported as false.
                  Boolean activado = WebServiceServices.Web().getFBAccountKitActivado(
                          PhoneServices.dispositivo().getISOCountry().toLowerCase(),
                          ApplicationService.HttpAppName()
                    );
                  completado.Do( activado );
                } catch (Exception e) {
                    Services.logger().registrarExcepcion(e);
                    completado.Do(false);
                }
            }
        };
        new Thread(r).start();
    }

    @Override
    public void validarTelefono(String telefono, final IAction<Exception> completado)
    {
        // Validates on a new thread. Success sets the static just-registered flag before the
        // optional callback receives null; a failure passes the exception instead.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {

                   WebServiceServices.Web().validarTelefono(telefono);
                    RegistroService.setRecienRegistrado();

                    if (completado != null) {

                        completado.Do(null);
                    }
                } catch (Exception e) {
                    if (completado != null) {
                        completado.Do(e);
                    }
                }
            }
        };
        new Thread(r).start();
    }

    public void validarEmail(String email, final IAction<Exception> completado) {
        // Same pattern as validarTelefono, but confirms the mail address.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    WebServiceServices.Web().confirmarMail(email);
                    RegistroService.setRecienRegistrado();

                    if (completado != null) {

                        completado.Do(null);
                    }
                } catch (Exception e) {
                    if (completado != null) {
                        completado.Do(e);
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Static cache shared by all instances. Once filled, later calls answer synchronously on the
     * caller's thread without a request.
     */
    private static String _urlBuscarColegio = null;
    @Override
    public void obtenerUrlBuscarColegio(final IAction<String> completado)
    {
        if (_urlBuscarColegio == null)
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {

                        _urlBuscarColegio = WebServiceServices.Web().getUrlComprobarDatos();
                        completado.Do(_urlBuscarColegio);

                    } catch (Exception e) {
                        Services.logger().registrarExcepcion(e);
                        // A failed fetch leaves the cache null, so the next call tries again; this
                        // one reports an empty string.
                        completado.Do("");
                    }
                }
            };
            new Thread(r).start();
        }
        else
            completado.Do(_urlBuscarColegio);
    }

    @Override
    public String componerUrlBurcarColegio(String urlCompuesta)
    {
        // Replaces #usuarioid#, #lat# and #lng# with the profile id and the current position. A
        // coordinate equal to 0, including one left at 0 when reading the position throws, becomes
        // an empty string.
        GeoPosicionModel posicion = new GeoPosicionModel(0d, 0d);

        try {
            posicion = PhoneServices.geo().getPosicionActual();
        } catch(Exception e) {
            // Sin posición se dejan vacías latitud y longitud
        }

        return  urlCompuesta.replaceAll("#usuarioid#", String.valueOf(getPerfil().id))
                .replaceAll("#lat#", posicion.latitud == 0d ? "" : String.valueOf(posicion.latitud))
                .replaceAll("#lng#", posicion.longitud == 0d ? "" : String.valueOf(posicion.longitud));
        }

    @Override
    public void buscarUsuarioPorEmailValidado(final String email, final IAction<PerfilModel> completado)
    {
        // With a null callback it returns at once. Otherwise the lookup runs on a new thread, and
        // the callback receives the profile, or null after a logged error.
        if(completado==null)
            return;
        Runnable r=new Runnable(){
            public void run(){
                PerfilModel perfil=null;
                try {
                    perfil= WebServiceServices.Web().ObtenerUsuarioPorTelefonoMail(email);
                } catch (Exception e ) {
                    Services.logger().registrarExcepcion(e);
                }
                completado.Do(perfil);
            }
        };
        new Thread(r).start();


    }

    @Override
    public void buscarUsuarioPorTelefonoValidado(final String telefono, final IAction  <PerfilModel> completado)
    {

       if(completado==null)
            return;
         Runnable r=new Runnable(){
            public void run(){
                PerfilModel perfil=null;
                try {
                    // Uses the same server lookup as the email variant, passing the phone number
                    // instead.
                    perfil= WebServiceServices.Web().ObtenerUsuarioPorTelefonoMail(telefono);
                } catch (Exception e ) {
                    Services.logger().registrarExcepcion(e);
                }
                completado.Do(perfil);
            }
        };
        new Thread(r).start();


    }

    @Override
    public void setPerfil(PerfilModel perfil)
    {
        // Replaces the stored profile, then persists it synchronously.
        _localStorage.setPerfil(perfil);
        _localStorage.persistePerfil();
    }

    public static boolean getRecienRegistrado()
    {
        return _recienRegistrado;
    }
}

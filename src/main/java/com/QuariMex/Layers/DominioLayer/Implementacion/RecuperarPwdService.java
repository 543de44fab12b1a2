/*
 * Runs the password-recovery and phone-validation flows, with each network or waiting step in an
 * AsyncTask on the thread pool, and reports to an IAction<Exception> where null means success.
 * Sending the validation SMS first gets a temporary push id from the server and keeps it in the
 * static _idPush, which esperaTelefonoConfirmado later uses to poll for the confirmed phone, so
 * the SMS must be sent before that wait starts. The mail path stores a recovery key in the
 * profile, which compruebaClaveRecuperarPwd checks; enviarNuevaPwd saves the new hash and clears
 * that key. Results are written to the shared profile from Services.registro().
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import android.app.Activity;
import android.os.AsyncTask;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IRecuperarPwdService;
import com.QuariMex.Layers.DominioLayer.Exception.RecuperarPwdClaveRecuperacionIncorrectaException;
import com.QuariMex.Layers.DominioLayer.Exception.RecuperarPwdNoPosibleReiniciarPwdException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;
import com.QuariMex.Layers.DominioLayer.Modelo.RecuperarPwdMailModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Exception.WebServiceException;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class RecuperarPwdService implements IRecuperarPwdService {
    /**
     * Timeout in seconds, compared against elapsed time measured in whole seconds in both waiting
     * loops.
     */
    private static final long _TIMEOUT_PUSH = 20;

    /**
     * Static, so the id obtained while sending the SMS is still there when
     * esperaTelefonoConfirmado reads it, even from another instance; it stays 0 until a send
     * reaches getPushTemporal.
     */
    private static int _idPush = 0;

    /**
     * When onlySMSTelefono is empty the device sends the SMS itself; otherwise the server emulates
     * the send to that number. Either way the work runs on a pool thread, and delegado gets the
     * outcome on the UI thread.
     */
    private void enviarSMSRecValidacion(final boolean usuNoRegistrado, String textoSMS, final Activity activity, final String prefijoPais, final IAction<Exception> delegado, final String onlySMSTelefono) {
        //Si no viene mensaje --> indicarlo
        String mensajeSMS = textoSMS;
        // The "#" marker is where the push tag goes later; an empty text becomes just the marker,
        // so the SMS then carries only the tag.
        if (textoSMS == null || textoSMS.equals("")) {
            mensajeSMS = "#";
        }

        //Enviar SMS (requiere control)
        class EnvioSMSRecuperarPwd extends AsyncTask<String, Void, Exception> {
            @Override
            protected Exception doInBackground(String... params) {
                try {
                    //Sacamos el GCM para enviarlo al server y enviar el push cuando llegue SMS confirmado
                    String tokenGCM = PhoneServices.GCM().RegistrarGCM();
                    _idPush = WebServiceServices.Web().getPushTemporal(tokenGCM);

                    //Preparamos texto para enviar
                    String tipoAcc = usuNoRegistrado ? "V" : "P";
                    // Replaces every "#" with the action type and push id; for example, an
                    // unregistered user with push id 7 turns "Code #" into "Code [V;7]", while
                    // recovery for a registered user uses "P".
                    String texto = params[0].replace("#", "[" + tipoAcc + ";" + _idPush + "]");

                    // Collects the send result from whichever thread finishes the send; both
                    // fields are volatile so the polling loop below sees writes made by that other
                    // thread.
                    class TareaAction implements IAction<Exception> {
                        public volatile boolean Completado = false;
                        public volatile Exception Resul = null;

                        @Override
                        public void Do(Exception o) {
                            // Resul is written before Completado, so once the loop sees the flag
                            // the result is already set.
                            this.Resul = o;

                            this.Completado = true;
                        }
                    }

                    final TareaAction action = new TareaAction();

                    if (onlySMSTelefono == null || onlySMSTelefono.equals("")) {
                        //Enviar SMS desde el dispositivo
                        PhoneServices.sms().enviarSMS(texto, activity, prefijoPais, action);
                    } else {
                        //Enviar SMS mediante controles cliente
                        Thread threadEnvioSMS = new Thread(() -> WebServiceServices.Web().emularEnvioSMSRecuperarPwd(onlySMSTelefono, texto, action));

                        // Runs the emulated send on its own thread so this background task can
                        // keep polling the action until it completes.
                        threadEnvioSMS.start();
                    }

                    // Esperar a tarea asíncrona en su hilo
                    while (!action.Completado && action.Resul == null) Thread.sleep(100);

                    // Reached once the 100 ms polling loop sees completion or a result; a null
                    // Resul means the send succeeded.
                    return action.Resul;
                } catch (Exception ex) {
                    // Failures from GCM registration, the push-id request or the wait are returned
                    // rather than thrown, so they reach delegado the same way as send errors.
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                delegado.Do(ex);
            }
        }

        new EnvioSMSRecuperarPwd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mensajeSMS);
    }


    /**
     * Compares against the key saved by enviaDireccionMailRecuperarPwd and throws if it differs;
     * enviarNuevaPwd clears that key, so after a new password is sent the stored key is gone.
     */
    public void compruebaClaveRecuperarPwd(String clave) throws Exception {
        PerfilModel perfil = Services.registro().getPerfil();

        if (!perfil.claveMail.equals(clave)) {
            throw new RecuperarPwdClaveRecuperacionIncorrectaException();
        }
    }

    @Override
    public void envioSMSRecuperarPwd(String textoSMS, Activity activity, String prefijoPais, IAction<Exception> delegado, String smsTelefono) {
        // false selects the "P" tag for a registered user's recovery.
        enviarSMSRecValidacion(false, textoSMS, activity, prefijoPais, delegado, smsTelefono);
    }

    @Override
    public void envioSMSValidarSinUsuario(String textoSMS, Activity activity, String prefijoPais, IAction<Exception> delegado) {
        // true selects the "V" tag, and null makes the device send the SMS itself.
        enviarSMSRecValidacion(true, textoSMS, activity, prefijoPais, delegado, null);
    }

    public void esperaAutorizacionPoderCambiarPwd(final IAction<Exception> delegado) {
        //Esperar recepción mensaje de autorización; en 20 segundos de forma asíncrona o se lanza excepción de inicio de proceso no posible (falta información necesaria)
        class esperaAutorizacionPoderCambiarPwdAsync extends AsyncTask<Void, Void, Exception> {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    //Mirar en bandeja entrada hasta recibir mensaje de autorización
                    long timeIni = Calendar.getInstance().getTimeInMillis() / 1000;
                    long timeNow = timeIni;
                    PushModel mensaje = null;
                    // Pops the next password-type push message again and again, with no pause,
                    // until one arrives or _TIMEOUT_PUSH seconds pass.
                    while (mensaje == null && timeNow - timeIni < _TIMEOUT_PUSH) {
                        mensaje = Services.bandejaPush().popSiguienteMensaje(PushModel.TIPO_PASSWORD);

                        //Avanzamos el tiempo
                        timeNow = Calendar.getInstance().getTimeInMillis() / 1000;
                    }

                    //Si no hay mensaje --> lanzar excepción
                    if (mensaje == null) {
                        throw new RecuperarPwdNoPosibleReiniciarPwdException();
                    }

                    //Sacamos info del mensaje
                    String[] info = mensaje.contenido.split(",");
                    // The message content is read as "id,nick"; for example, "15,user1" stores id
                    // 15 and nick "user1". Malformed content throws here, and the exception is
                    // returned to delegado.
                    int idUsu = Integer.parseInt(info[0]);
                    String nickUsu = info[1];

                    //Guardar nick e id en el sitio correspondiente
                    PerfilModel perfil = Services.registro().getPerfil();
                    perfil.id = idUsu;
                    perfil.nick = nickUsu;

                    return null;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                delegado.Do(ex);
            }
        }

        new esperaAutorizacionPoderCambiarPwdAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void esperaTelefonoConfirmado(final IAction<Exception> completado) {
        class esperaTelefonoConfirmadoAsync extends AsyncTask<Void, Void, Exception> {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    //Consultar al servidor hasta obtener el teléfono confirmado
                    long timeIni = Calendar.getInstance().getTimeInMillis() / 1000;
                    long timeNow = timeIni;
                    String telefonoConfirmado = null;
                    // Each attempt waits 2 seconds first, so within the 20-second window the
                    // server is asked about ten times, using the push id stored when the SMS was
                    // sent.
                    while (telefonoConfirmado == null && timeNow - timeIni < _TIMEOUT_PUSH) {
                        //Esperamos 2 segundos antes de cada intento
                        Thread.sleep(2000);

                        //Intentamos obtener teléfono confirmado
                        telefonoConfirmado = WebServiceServices.Web().GetTelefonoConfirmadoSinUsuario(_idPush);

                        //Avanzamos el tiempo
                        timeNow = Calendar.getInstance().getTimeInMillis() / 1000;
                    }

                    //Si no hay teléfono confirmado --> lanzar excepción
                    if (telefonoConfirmado == null) {
                        throw new RecuperarPwdNoPosibleReiniciarPwdException();
                    }

                    //Guardar teléfono confirmado en el perfil
                    PerfilModel perfil = Services.registro().getPerfil();
                    perfil.telefono = telefonoConfirmado;

                    return null;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                completado.Do(ex);
            }
        }

        new esperaTelefonoConfirmadoAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The address format is checked synchronously, so an invalid address throws
     * RegistroMailIncorrectoException to the caller and no task is started.
     */
    public void enviaDireccionMailRecuperarPwd(String direccionMail, final IAction<Exception> delegado) throws RegistroMailIncorrectoException {
        //Comprobar si tiene formato correcto
        Services.registroValidation().validaDireccionMailRegistro(direccionMail);

        //Solicitar envío de mail de recuperación
        class EnviaDireccionMailRecuperarPwdAsync extends AsyncTask<String, Void, Exception> {
            @Override
            protected Exception doInBackground(String... params) {
                String direccionMail = params[0];

                try {
                    //Solicitar envío de clave a esa dirección --> comprobar correcto
                    RecuperarPwdMailModel recModelCorrecto = WebServiceServices.Web().enviarMailRecuperarPwd(direccionMail);

                    //Guardamos clave paso1 en perfil
                    PerfilModel perfil = Services.registro().getPerfil();
                    // The id, recovery key and nick from the server replace the profile values;
                    // the key is what compruebaClaveRecuperarPwd checks later.
                    perfil.id = recModelCorrecto.id;
                    perfil.claveMail = recModelCorrecto.clave;
                    perfil.nick = recModelCorrecto.nick;

                    return null;
                } catch (RegistroMailIncorrectoException e) {
                    return e;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                delegado.Do(ex);
            }
        }

        new EnviaDireccionMailRecuperarPwdAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, direccionMail);
    }

    /**
     * Hashing on the calling thread means NoSuchAlgorithmException reaches the caller directly,
     * while network and storage failures arrive through delegado.
     */
    @Override
    public void enviarNuevaPwd(String pwd, final IAction<Exception> delegado) throws NoSuchAlgorithmException {
        //Sacar md5 en principal
        String pwdMD5 = Services.Utilidades().md5(pwd);


        //Enviar nueva contraseña al servidor
        class EnviarNuevaPwdAsync extends AsyncTask<String, Void, Exception> {
            @Override
            protected Exception doInBackground(String... params) {
                String pwdMD5 = params[0];

                try {
                    // The profile is changed and persisted only after the server accepts the hash,
                    // so a failed send leaves the stored hash and recovery key as they were.
                    WebServiceServices.Web().enviarNuevaPwd(pwdMD5);

                    //Guardamos el valor de Password en el dispositivo
                    PerfilModel perfil = Services.registro().getPerfil();
                    perfil.pwdHash = pwdMD5;
                    //Quitamos clave de recuperación y para que no pueda volver a ser utilizada
                    perfil.claveMail = null;

                    //Persistimos
                    LocalStorageServices.localStorage().persistePerfil();

                    return null;
                } catch (WebServiceException e) {
                    // Failures are logged here and also returned for delegado.
                    Services.logger().registrarExcepcion(e);
                    return e;
                } catch (Exception ex) {
                    Services.logger().registrarExcepcion(ex);
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                delegado.Do(ex);
            }
        }

        new EnviarNuevaPwdAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pwdMD5);
    }

    /**
     * Hashes the entered password the same way enviarNuevaPwd does and compares it with the stored
     * hash; a missing algorithm is logged and counts as a mismatch.
     */
    @Override
    public boolean compruebaPwdActual(String pwdActual) {
        try {
            //Obtenemos perfil
            PerfilModel perfil = Services.registro().getPerfil();

            //Generamos hash y comparamos con el hash guardado
            String hash1 = Services.Utilidades().md5(pwdActual);

            if (perfil.pwdHash.equals(hash1)) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            Services.logger().registrarExcepcion(e);
            return false;
        }
    }
}

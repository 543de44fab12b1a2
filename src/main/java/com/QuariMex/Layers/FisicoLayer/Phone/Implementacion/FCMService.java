package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IFCMService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;

import errors.LowImportanceChannelException;
import exceptions.SilentChannelException;

/**
 * Keeps the push token registered on the server in step with the local profile's push fields.
 */
public class FCMService implements IFCMService {

    /**
     * Static, so shared by all instances. It holds the result of the most recent token fetch.
     */
    private static boolean _hayErrorPush = false; // se activa cuando no consigue token

    @Override
    public String RegistrarGCM() throws Exception {
        // FirebaseInstanceId.getToken returns null while no token has been generated yet.
        String token = FirebaseInstanceId.getInstance().getToken();
        return token;
    }

    // sincroniza el token en el servidor de push con el registrado en WS
    @Override
    public void sincronizarPushAsync() {
        sincronizarPushAsync(false);
    }

    @Override
    public void forzarSincronizarPush() {
        sincronizarPushAsync(true);
    }

    /**
     * Every call starts its own thread and works on the profile object returned by
     * Services.registro().
     */
    private void sincronizarPushAsync(final boolean forzarReintento) {
        Runnable tarea = new Runnable() {
            @Override
            public void run() {
                try {
                    PerfilModel registro = Services.registro().getPerfil();
                    // No profile, or id 0, means there is nothing to register the token against.
                    if (registro == null || registro.id == 0)
                        return;
                    // forzamos reintento descartando el token anterior
                    if (forzarReintento) {
                        registro.push = null;
                    }
                    // May clear an expired token and set push_state to 2 when the token fetch
                    // throws; the branches below act on the resulting state.
                    detectarCambiosEnRegistro(registro);

                    // segun estado y valor de push, hace accion de inscripcion o desinscripcion
                    if (registro.push_state == 1) {
                        WebServiceServices.Web().registrarPush(registro.push);
                        registro.push_state = 0;
                        // Expiry is one day ahead in epoch seconds: 60*60*24 = 86400, e.g. now
                        // 1,000,000 gives 1,086,400.
                        registro.push_caduca = (int) (Calendar.getInstance().getTimeInMillis() / 1000) + 60 * 60 * 24;
                        LocalStorageServices.localStorage().guardarEstadoPush();
                        Services.logger().debug("FCMService", "Nuevo token registrado: " + registro.push);
                    } else if (registro.push_state == 2) {
                        WebServiceServices.Web().desregistrarPush(registro.push);
                        registro.push_state = 0;
                        registro.push_caduca = 0;
                        registro.push = null;
                        LocalStorageServices.localStorage().guardarEstadoPush();
                        Services.logger().debug("FCMService", "Token eliminado.");
                    } else {
                        Services.logger().debug("FCMService", "No se detectan cambios en el token.");
                    }
                } catch (Exception ex) {
                    Services.logger().registrarExcepcion(ex);
                }
            }
        };
        Thread hiloTarea = new Thread(tarea);
        hiloTarea.start();
    }

    /**
     * Registration is requested only when state is 0, notifications are on, and the fetched token
     * is non-null and differs from the stored one. Removal is requested when state is 0,
     * notifications are off, and a token is still stored.
     */
    private void detectarCambiosEnRegistro(PerfilModel regPrev) throws Exception {
        long tsNow = Calendar.getInstance().getTimeInMillis() / 1000;
        // A push_caduca of 0, as set after unregistering, is always expired, so the stored token
        // is dropped and counts as changed. With notifications off it is kept, so its removal is
        // still requested.
        if (regPrev.push_caduca <= tsNow && regPrev.notificaciones)
            regPrev.push = null;
        // intentamos conseguir inscribir en GCM
        String nuevoId = null;
        try {
            nuevoId = PhoneServices.GCM().RegistrarGCM();
            _hayErrorPush = false;
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
            _hayErrorPush = true;
            regPrev.push_state = 2;
        }
        // si el perfil indica que se debe anotar
        if (regPrev.push_state == 0 && regPrev.notificaciones) {
            if (nuevoId != null) {
                // solo se notifica si no habia token o el token ha cambiado
                boolean tokenHaCambiado = regPrev.push == null || !regPrev.push.equals(nuevoId);
                if (tokenHaCambiado)
                    Services.registro().notificaRegistrarPush(nuevoId);
            }
        } else {
            if (regPrev.push_state == 0 && !regPrev.notificaciones
                    && regPrev.push != null) {
                Services.registro().notificaQuitarPush();
            }
        }
    }

    /**
     * Runs the callback synchronously on the caller's thread. It reports false only if the latest
     * fetch threw, and true before any fetch. A null callback is ignored.
     */
    @Override
    public void pushRegistradoAsync(IActionEx<Boolean> accion) {
        if (accion != null) {
            if (!_hayErrorPush)
                accion.Do(true);
            else
                accion.Do(false);
        }
    }

    /**
     * Checks the channel FCMIntentService posts on ("Canal TokApp"). A channel not created yet
     * counts as fine.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void comprobarCanalNotificaciones(Context context) throws SilentChannelException, LowImportanceChannelException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel canal = manager.getNotificationChannel("Canal TokApp");
        if (canal == null)
            return;
        if (canal.getImportance() < NotificationManager.IMPORTANCE_DEFAULT)
            throw new LowImportanceChannelException();
        if (canal.getSound() == null)
            throw new SilentChannelException();
    }
}

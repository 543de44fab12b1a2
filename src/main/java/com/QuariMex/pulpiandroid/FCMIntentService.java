/*
 * Receives Firebase push messages and turns them into chat updates and system notifications.
 * onMessageReceived reads the payload's tipo and then does one of three things: it hands the JSON
 * in mensaje to NotificarMensaje, stores it in the push inbox, or marks a sent chat message as
 * delivered. NotificarMensaje filters by profile settings and recipient, and stores the message or
 * starts a sync. It then builds one notification whose text, sound, vibration and tap target
 * depend on the profile. The profile field ultimoPush carries over between calls and throttles
 * sound and vibration, so bursts of pushes stay quiet.
 */
package com.QuariMex.pulpiandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.tokapp.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FCMIntentService extends FirebaseMessagingService {
    /**
     * Minimum gap in milliseconds since the last posted notification for a new one to vibrate or
     * play a sound.
     */
    private static final long _INTERVALO_ENTRE_NOTIFICACIONES = 5000;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token argument is not passed on; the push sync is started asynchronously instead.
        PhoneServices.GCM().sincronizarPushAsync();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            remoteMessage.getFrom();
            Map<String,String> mensaje = remoteMessage.getData();
            String sTipo = mensaje.get("tipo");
            // A missing tipo or the literal text "null" counts as 0, an ordinary chat message; a
            // non-numeric tipo makes parseInt throw, which the catch below logs.
            if (sTipo == null || sTipo.equals("null"))
                sTipo = "0";
            int tipo = Integer.parseInt(sTipo);
            // Types other than 0, 1 and 2 are ignored.
            switch(tipo){
                case 0:
                    NotificarMensaje(mensaje.get("mensaje"));
                    break;
                case 1:
                    Services.bandejaPush().registrarMensaje(tipo, mensaje.get("mensaje"));
                    break;
                case 2:
                    // For type 2 the mensaje field holds a numeric message id rather than JSON.
                    Services.chat().MarcarMensajeEntregado(Integer.parseInt(mensaje.get("mensaje")));
                    break;
            }
        } catch(Exception e) {
            Services.logger().registrarExcepcion(e);
        }
    }

    private void NotificarMensaje(String data) {
        try {
            PerfilModel perfil = Services.registro().getPerfil();
            // With notifications off the push is dropped entirely, including typing notices and
            // message storage.
            if (!perfil.notificaciones)
                return;
            JSONObject json = new JSONObject(data);
            Services.logger().debug("GCMIntent.NotificarMensaje", json.getString("mensaje"));
            String texto = json.getString("mensaje");
            // The __escribiendo marker is a typing notice, not a message, so it never produces a
            // notification.
            if (texto.equals("__escribiendo")) {
                // Typing is reported only when usuario_id is present and grupo_id is either absent
                // or zero (a direct chat).
                if (!json.isNull("usuario_id") && (json.isNull("grupo_id") || json.getInt("grupo_id") == 0)) {
                    Services.chat().notificarEscribiendo(json.getInt("usuario_id"));
                }
                return;
            }
            else
            if (perfil.id != json.getInt("destino_id"))
                return;

            PhoneServices.IsInteractive(this);
            // When the push carries mensajeJson, a non-null incompleto flag triggers a full chat
            // sync; otherwise the embedded message is saved locally. Without mensajeJson, a full
            // sync runs only when chatActivo is false; otherwise new messages are just flagged.
            if (!json.isNull("mensajeJson")) {
                final JSONObject embebido = json.getJSONObject("mensajeJson");
                if (!embebido.isNull("incompleto"))
                    Services.chat().sincronizar();
                else {
                    // Parsing and saving run on a separate thread, so this method goes on to the
                    // notification without waiting for them; a message that fails to parse is
                    // skipped.
                    class Task implements Runnable
                    {
                        public void run()
                        {
                            MensajeChatModel mensaje = MensajeChatModel.getFromJson(embebido);
                            if (mensaje == null) return;
                            LocalStorageServices.chat().guardarMensaje(mensaje);
                            Services.chat().setHayNuevosMensajes();
                        }
                    }
                    Task runnable = new Task();
                    (new Thread(runnable)).start();
                }
            }
            else
            if (!Services.chat().chatActivo())
            {
                Services.chat().sincronizar();
            }
            else
                Services.chat().setHayNuevosMensajes();

            // grupo_id absent or 0 means a direct chat, so the sender is looked up by usuario_id;
            // otherwise the group is used as the sender.
            int grupo_id = 0;
            if (!json.isNull("grupo_id"))
                grupo_id = json.getInt("grupo_id");
            ContactoModel remitente;
            if (grupo_id != 0)
                remitente = Services.contactos().getGrupo(grupo_id);
            else
                remitente = Services.contactos().getContacto(json.getInt("usuario_id"));

            String sDestino = "";
            if (remitente != null){
                sDestino =  remitente.nombre + ": ";
                // No notification is shown when the chat with this sender is already open; the
                // message was still stored or synced above.
                if (Services.chat().chatActivoCon(remitente))
                    return;
            }
            // The real text is shown only with preview enabled and conditions accepted; otherwise
            // a generic new-message notice replaces it. Example: sender named Grupo and text hola
            // give "Grupo: hola".
            if (perfil.vistaPreviaMensaje && perfil.condicionesAceptadas != 0)
                texto = sDestino + texto;
            else
                texto = ApplicationService.getAppContext().getString(R.string.avisoNuevoMensaje);
            int ledColor = Color.BLUE;
            if(ApplicationService.School())
                ledColor = Color.YELLOW;
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle(getText(R.string.app_name))
                            .setLights(ledColor, 2000, 1000)
                            .setContentText(texto);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(getResources().getColor(R.color.colorPrincipal));
            }

            Intent notificationIntent;
            // The first two branches both open the legal conditions screen whenever neither
            // SplashScreen nor the profile records accepted conditions and the flavor is not
            // Navarra, whatever condicionesCancelar holds; every other case opens the contacts
            // screen.
            if (!SplashScreen.condicionesAceptadas && perfil.condicionesAceptadas == 0 && SplashScreen.condicionesCancelar && !applicationFlavor.EsNavarra)
                notificationIntent = new Intent(this, CondicionesLegales.class);
            else if (!SplashScreen.condicionesAceptadas && perfil.condicionesAceptadas == 0 && !SplashScreen.condicionesCancelar && !applicationFlavor.EsNavarra)
                notificationIntent = new Intent(this, CondicionesLegales.class);
            else
                notificationIntent = new Intent(this, ContactosActivity.class);
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP drops
            // activities above an existing instance of the target.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each push. FLAG_IMMUTABLE sets the mutability that Android 12+ requires.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            mBuilder.setAutoCancel(true);
            Uri sonido = null;
            // Vibration and sound each need their profile switch and more than 5000 ms since
            // ultimoPush; e.g. a push 3000 ms after the last posted one arrives silently and
            // without vibration.
            if (perfil.vibracionEnNotificacion && new Date().getTime() > perfil.ultimoPush + _INTERVALO_ENTRE_NOTIFICACIONES)
                mBuilder.setVibrate(new long[]{200, 500});
            if (perfil.sonidoEnNotificacion && new Date().getTime() > perfil.ultimoPush + _INTERVALO_ENTRE_NOTIFICACIONES)
            {
                if (perfil.sonido_bici)
                {
                    String pathSound = "android.resource://"
                            + this.getPackageName() + "/" + R.raw.bici_sd;
                    sonido = Uri.parse(pathSound);
                }
                // A custom sound URI in the profile takes precedence over the bundled bici sound;
                // with neither, the sound is set to null.
                if (perfil.sonido != null)
                    sonido = Uri.parse(perfil.sonido);
                mBuilder.setSound(sonido);

            }
            // From API 26 a notification must belong to a channel; the channel is created with
            // high importance and the sound chosen above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ // (API 26)
                CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel( "Canal TokApp", name, importance);
                // Configure the notification channel.
                mBuilder.setChannelId("Canal TokApp");
                mChannel.setSound(sonido,null);
                mNotifyMgr.createNotificationChannel(mChannel);
            }
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            mNotifyMgr.notify(0, mBuilder.build());
            // ultimoPush is stamped only when a notification was posted, so filtered or
            // early-returning pushes do not restart the quiet interval.
            perfil.ultimoPush = new Date().getTime();
        }
        catch (Exception ex){
            Services.logger().registrarExcepcion(ex);
        }
    }

    private int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }

}

/*
 * Checks stored chat messages and posts a reminder notification when an end time is less than a
 * day away. A WorkManager worker runs doWork, which loads the messages from local storage and
 * scans them in order. It reads the end time from each matching message. At the first one whose
 * end time is still ahead but within 24 hours, it calls showNotification once and stops scanning.
 * showNotification builds the notification with the profile's sound, points its tap action at
 * Chat, and posts it on the "TK-CAD" channel.
 */
package com.QuariMex.pulpiandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class NotificacionCaducidadJob extends Worker {

    public NotificacionCaducidadJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

    }


    // Notifies the first survey or payment message whose end time is less than 24 hours away
    @NonNull
    @Override

    public final Result doWork() {


        Log.d("CaducidadJob","Caducidad Job : "+"Ejecutado");


        // The whole message list is read at once. The loop below walks it from index 0, so the
        // earliest matching message in that order wins.
        final ListaMensajesModel lista = LocalStorageServices.DatabaseService().getMensajes("");

        for (int q = 0; q < lista.mensajes.size(); q++) {

            final MensajeChatModel mensaje = lista.mensajes.get(q);

            // Only messages with tipoAdjunto 20, 21 or 23 whose text contains "end time" are
            // parsed. All other messages are skipped without any work.
            if (mensaje.mensaje.contains("end time") && (mensaje.tipoAdjunto == 20 || mensaje.tipoAdjunto == 21  || mensaje.tipoAdjunto == 23)) {

                try {
                    // Takes the quoted value that follows <end time=" and ends at the next ">. The
                    // pattern below requires the form yyyy-MM-dd HH:mm:ss. A text without that tag
                    // has no end time to remind of.
                    String msgCad=StringUtils.substringBetween(mensaje.mensaje,"<end time=\"","\">");
                    if (msgCad == null) continue;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // The end time is read as GMT. The comparison against new Date() below is
                    // therefore independent of the device's time zone.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date dateEnd = sdf.parse(msgCad);
                    Date dateNow = new Date(dateEnd.getTime()-(3600*3*1000));//3hrs before
                    Date date24h = new Date(dateEnd.getTime()-(3600*24*1000));//24hrs before
                    Date dateCurrent=new Date();

                    // tipoAdjunto 23 uses the notificacionCaducidadPago text, and 20 and 21 use
                    // notificacionCaducidadEncuesta.
                    String et = getApplicationContext().getString(R.string.notificacionCaducidadEncuesta);
                    if(mensaje.tipoAdjunto==23){
                        et = getApplicationContext().getString(R.string.notificacionCaducidadPago);
                    }

                    // Both branches fire only while the end time has not passed. Example: with an
                    // end of 18:00:00 GMT and a current time of 09:00 GMT the same day, 09:00 is
                    // after the 24-hour mark (18:00 the day before) and not after 18:00, so the
                    // notification is posted. At 18:01 neither branch fires.
                    if(dateCurrent.after(dateNow) && dateCurrent.after(dateEnd)==false){

                        showNotification(et,mensaje.idContacto,mensaje.idGrupo);
                        break;
                    }else if(dateCurrent.after(date24h) && dateCurrent.after(dateEnd)==false){

                        showNotification(et,mensaje.idContacto,mensaje.idGrupo);
                        break;
                    }
                } catch (ParseException f) {
                    f.printStackTrace();
                }


            }
        }

        // Success is returned whether or not a notification was posted.
        return Result.success();
    }

    public final void showNotification(String content,int idChat,int idConversation){
        Context a = getApplicationContext();
        // The builder's channel id must match the channel created below for API 26 and later.
        NotificationCompat.Builder notyB = new NotificationCompat.Builder( a, "TK-CAD");
        notyB.setSmallIcon(R.drawable.ic_launcher_white);
        notyB.setContentTitle(a.getText(R.string.app_name));
        notyB.setContentText(content);
        notyB.setPriority(NotificationCompat.PRIORITY_HIGH);
        notyB.setColor(a.getResources().getColor(R.color.colorPrincipal));

        Uri notyUri = null;
        try {

            // A stored URI in sonido is checked second, so it overrides the bundled raw sound. Any
            // failure while reading the profile leaves the notification without a custom sound.
            PerfilModel settings = Services.registro().getPerfil();
            if(settings!=null&&settings.sonido_bici)
            {
                // This URI points at the bundled raw resource, built from the package name and the
                // resource id.
                notyUri = Uri.parse("android.resource://"+a.getApplicationContext().getPackageName()+"/" + R.raw.bici_sd);
            }
            if(settings!=null&&settings.sonido!=null)
            {

                notyUri = Uri.parse(settings.sonido);
            }

            if(notyUri!=null)notyB.setSound(notyUri);

        }
        catch (Exception f)
        {
            f.printStackTrace();
        }

        // The Chat contact is set before the intent is built: the group for a group message,
        // otherwise the sender.
        Chat.contacto = idConversation != 0 ? Services.contactos().getGrupo(idConversation) : Services.contactos().getContacto(idChat);
        // The intent carries no extras. Chat receives its contact only through the static
        // Chat.contacto field set just above.
        Intent notyIntent= new Intent(a, Chat.class);
        notyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for every call.
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIn= PendingIntent.getActivity(a,0,notyIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        notyB.setContentIntent(pendingIn);
        NotificationManager notyMgr =(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        notyB.setAutoCancel(true);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){



            // The channel is created on every call. Once a channel exists, Android keeps the sound
            // it was first created with, so a later profile sound change does not reach this
            // channel.
            NotificationChannel channel = new NotificationChannel("TK-CAD", "Recordatorios", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("Alertas de caducidad");
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(a, R.color.colorPrincipal));
            channel.enableVibration(true);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if(notyUri!=null)
            {
                channel.setSound(notyUri, attributes);

            }
            NotificationManager notyManager = a.getSystemService(NotificationManager.class);
            notyManager.createNotificationChannel(channel);
            notyB.setChannelId("TK-CAD");
        }


        // Notification id 0 is fixed, so each new reminder replaces the previous one.
        notyMgr.notify(0,notyB.build());

    }
}

/*
 * Sends a text message and reports the outcome to a caller callback on the UI thread: null on
 * success, or an exception. The destination number is looked up for a country code, the SIM state
 * is checked, and the messaging app is opened with an sms: URI. A background thread then waits up
 * to about 15 seconds for an "SMS_SENT" broadcast. The receiver and the waiting thread share
 * _comprobaciones and _excepcion, which the synchronized send resets before each send. checkSIM
 * and PuedeEnviarSMS are a lighter check that rejects only an absent or unknown SIM.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.ISMSService;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMErrorDesconocidoException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoDisponibleException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoHayRedException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoPresenteException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMRequierePINException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMRequierePUKException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSFalloGeneralException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSNoEntregadoException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSNullPDUException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSSinSenalException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSSinServicioException;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.Calendar;

public class SMSService implements ISMSService {

    /**
     * Asks the web service for the number that receives messages for this country code; any
     * failure is thrown to the caller.
     */
    private String getLinea(String codigoPais) throws Exception {
        return WebServiceServices.Web().getLineaSMS(codigoPais);
    }

    /**
     * A null or empty message returns without calling completed. The number lookup runs on a new
     * thread, and a failure there is logged and reported through completed on the UI thread.
     */
    @Override
    public void enviarSMS(final String mensaje, final Activity activity, final String codigoPais, final IAction<Exception> completed) {
        if (mensaje == null || mensaje.equals(""))
            return;

        Runnable r = () -> {
            try {
                enviarSMS(mensaje, getLinea(codigoPais), activity, completed);
            } catch (Exception e) {
                Services.logger().registrarExcepcion(e);
                activity.runOnUiThread(() -> completed.Do(e));
            }
        };

        new Thread(r).start();
    }

    /**
     * Each blocking SIM state throws its own exception; READY and any state not listed pass
     * without error.
     */
    private void compruebaSiSIMPuedeEnviarSMS() throws Exception {
        TelephonyManager tm = (TelephonyManager) ApplicationService.getAppContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                throw new SIMNoPresenteException();
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                throw new SIMNoHayRedException();
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                throw new SIMRequierePINException();
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                throw new SIMRequierePUKException();
            case TelephonyManager.SIM_STATE_UNKNOWN:
                throw new SIMErrorDesconocidoException();
            case TelephonyManager.SIM_STATE_READY:
                break;
        }
    }

    @Override
    public void checkSIM() throws SIMNoDisponibleException {
        TelephonyManager tm = (TelephonyManager) ApplicationService.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        int estadoSIM = tm.getSimState();
        if ((estadoSIM == TelephonyManager.SIM_STATE_ABSENT) || (estadoSIM == TelephonyManager.SIM_STATE_UNKNOWN))
            throw new SIMNoDisponibleException();
    }

    @Override
    public boolean PuedeEnviarSMS() {
        try {
            checkSIM();
            return true;
        } catch (SIMNoDisponibleException ex) {
            return false;
        }
    }

    @Override
    public synchronized void enviarSMS(final String mensaje, final String telefonoEnvioSMS, final Activity activity, final IAction<Exception> completed) {

        if (mensaje == null || mensaje.equals(""))
            return;

        try {
            /// Comprueba que la SIM puede enviar SMS.
            compruebaSiSIMPuedeEnviarSMS();

            String telefono = telefonoEnvioSMS;
            // Strips leading zeros and prefixes "+", so "0034600" becomes "+34600". An empty
            // number, or one made only of zeros, makes substring throw, and the catch reports that
            // through completed.
            while (telefono.substring(0, 1).compareTo("0") == 0)
                telefono = telefono.substring(1);
            telefono = "+" + telefono;

            // One confirmation is expected, and the wait loop stops once it reaches zero.
            _comprobaciones = 1;
            _excepcion = null;

            IAction<Exception> completedInternal = new IAction<Exception>() {
                @Override
                public void Do(Exception param) {

                    // A non-null result is kept as the error; a null result counts as one
                    // confirmation.
                    if (param != null)
                        _excepcion = param;
                    else
                        _comprobaciones--;
                }
            };

            sendSMS(activity, telefono, mensaje, () -> {
                // Times are truncated to whole seconds, so the busy-wait lasts between about 14
                // and 15 real seconds unless a result arrives first.
                long segundos = Calendar.getInstance().getTimeInMillis() / 1000L;
                final long segundosComienzo = segundos;

                // Espera hasta 15 segundos a que se confirme el envio o llegue un error
                while ((segundos - segundosComienzo) < 15 && _comprobaciones > 0 && _excepcion == null)
                    segundos = Calendar.getInstance().getTimeInMillis() / 1000L;

                // Neither a confirmation nor an error arrived in time, so the send is reported as
                // not delivered.
                if (_comprobaciones > 0 && _excepcion == null)
                    _excepcion = new SMSNoEntregadoException();

                // Callaback that will be executed on the UI thread
                activity.runOnUiThread(() -> {
                    // completed gets null only after a RESULT_OK broadcast has brought the counter
                    // to zero.
                    completed.Do(_excepcion);
                });
            }, completedInternal);

        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);

            activity.runOnUiThread(() -> completed.Do(ex));
        }
    }

    private BroadcastReceiver _br;
    /**
     * Volatile because the receiver callback writes it while the waiting thread reads it.
     */
    private volatile Exception _excepcion;
    private volatile int _comprobaciones;
    private int PERMISO_SEND_SMS = 1;

    private void sendSMS(final Context activity, final String phone, final String message, final Runnable waitForConfirmation,
                         final IAction<Exception> completed) {
        // The action that the receiver's filter matches.
        String SENT = "SMS_SENT";

        PendingIntent.getBroadcast(activity, 0, new Intent(
                SENT), PendingIntent.FLAG_IMMUTABLE);

        // Each send replaces _br, and the receiver passes itself on so processOnReceive can
        // unregister exactly this instance.
        _br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                processOnReceive(activity, _br, getResultCode(), completed);
            }
        };
        // The receiver listens for the "SMS_SENT" broadcast. The message itself is handed to the
        // messaging app through an sms: URI, with the text in "sms_body".
        // From Android 13 a receiver of an app's own broadcast is registered as not exported,
        // which Android 14 requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(_br, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(_br, new IntentFilter(SENT));

        // The wait starts before the messaging app opens, so the timeout counts from this point.
        Thread t = new Thread(waitForConfirmation);
        t.start();

        // Opens the messaging app with the number and text filled in.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + phone));
        smsIntent.putExtra("sms_body", message);
        activity.startActivity(smsIntent);
    }

    private void processOnReceive(final Context activity, final BroadcastReceiver br, int resultCode,
                                  final IAction<Exception> completed) {
        // Unregistering first means each receiver handles at most one broadcast.
        activity.unregisterReceiver(br);

        // A result code not listed here calls nothing, so the waiting thread times out and reports
        // SMSNoEntregadoException.
        switch (resultCode) {
            case Activity.RESULT_OK:
                completed.Do(null);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                completed.Do(new SMSFalloGeneralException());
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                completed.Do(new SMSSinServicioException());
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                completed.Do(new SMSNullPDUException());
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                completed.Do(new SMSSinSenalException());
                break;
        }
    }
}

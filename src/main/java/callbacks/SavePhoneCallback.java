package callbacks;

import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.QuariMex.tokappschool.R;

/**
 * Result of saving the verified phone of a registered user (registro().validarTelefono). It arrives
 * on a worker thread. On success the screen closes; on error the user stays and can retry.
 */
public final class SavePhoneCallback implements IAction<Exception> {
    public final VerificarTelefonoFirebase activity;

    public SavePhoneCallback(VerificarTelefonoFirebase activity) {
        this.activity = activity;
    }

    @Override
    public void Do(final Exception error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.cancelDialog(activity.progressDialog);
                if (error == null) {
                    Toast.makeText(activity, activity.getText(R.string.textoValidamosTelefono), Toast.LENGTH_LONG).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity, activity.getText(R.string.errorComunicacionServidor), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

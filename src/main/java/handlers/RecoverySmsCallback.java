package handlers;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.CambiarPwd;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.QuariMex.tokappschool.R;

/**
 * Password recovery after the phone was verified: once the recovery SMS is sent
 * (RecuperaPwd().envioSMSRecuperarPwd), waits for the server's authorization and then opens the
 * password change for the account it recovered, whose phone the screen just verified. Both steps report
 * on the main thread; a failure shows an error dialog.
 */
public final class RecoverySmsCallback implements IAction<Exception> {
    public final VerificarTelefonoFirebase activity;

    public RecoverySmsCallback(VerificarTelefonoFirebase activity) {
        this.activity = activity;
    }

    @Override
    public void Do(Exception error) {
        if (error != null) {
            showError(ApplicationService.getErrorMessage(error));
            return;
        }
        Services.RecuperaPwd().esperaAutorizacionPoderCambiarPwd(new IAction<Exception>() {
            @Override
            public void Do(Exception error) {
                if (error == null) {
                    ApplicationService.cancelDialog(activity.progressDialog);
                    Services.registro().getPerfil().telefono = activity.phoneNumber;
                    CambiarPwd.Show(activity, null, null, true, true);
                    activity.finish();
                } else {
                    showError(activity.getString(R.string.ErrorRecuperarPasswordTelefono));
                }
            }
        });
    }

    private void showError(String message) {
        ApplicationService.cancelDialog(activity.progressDialog);
        if (activity.isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);
        builder.setTitle(R.string.tituloError);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.botonCerrar, null);
        builder.show();
    }
}

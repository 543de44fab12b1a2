package listeners;

import android.app.Activity;
import android.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.pulpiandroid.CambiarPwd;
import com.QuariMex.tokappschool.R;

/**
 * Password recovery by phone, once the phone is verified: the user found for it (lookup on a worker
 * thread) becomes the local profile's account (id and nick, as the SMS recovery authorization sets
 * them, and the verified phone) and the password change opens; with no user an error is shown.
 */
public final class PasswordResetCallback implements IAction<PerfilModel> {
    public final Activity activity;
    public final String phone;

    public PasswordResetCallback(Activity activity, String phone) {
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public void Do(final PerfilModel found) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    PerfilModel perfil = Services.registro().getPerfil();
                    perfil.id = found.id;
                    perfil.nick = found.nick;
                    perfil.telefono = phone;
                    CambiarPwd.Show(activity, null, null, true, true);
                    activity.finish();
                } else if (!activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.tituloError);
                    builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
                    builder.setNeutralButton(R.string.botonCerrar, null);
                    builder.show();
                }
            }
        });
    }
}

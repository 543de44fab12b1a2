package callbacks;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.MostrarUsuarioEncontradoActivity;
import com.QuariMex.pulpiandroid.RegistrarNuevoUsuarioActivity;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;

/**
 * Result of looking up the user tied to the verified phone (registro().buscarUsuarioPorTelefonoValidado).
 * It arrives on a worker thread. A user found leads to the found-user screen; none starts the
 * registration with the phone filled in.
 */
public final class FetchUserCallback implements IAction<PerfilModel> {
    public final VerificarTelefonoFirebase activity;

    public FetchUserCallback(VerificarTelefonoFirebase activity) {
        this.activity = activity;
    }

    @Override
    public void Do(final PerfilModel perfil) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.cancelDialog(activity.progressDialog);
                if (perfil != null) {
                    MostrarUsuarioEncontradoActivity.Show(activity, perfil, activity.phoneNumber, null);
                } else {
                    RegistrarNuevoUsuarioActivity.Show(activity, activity.phoneNumber, null);
                }
            }
        });
    }
}

package callbacks;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.QuariMex.tokappschool.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

/**
 * Result of the phone check of VerificarTelefonoFirebase: either the code the app's own server sent
 * by SMS (kept as the code the user must type), or the Firebase sign-in with the typed code (on
 * success the phone is taken as verified).
 */
public final class SignInCompleteListener implements OnCompleteListener<AuthResult>, IAction<String> {
    public final VerificarTelefonoFirebase activity;

    public SignInCompleteListener(VerificarTelefonoFirebase activity) {
        this.activity = activity;
    }

    @Override
    public void Do(String code) {
        activity.expectedCode = code;
    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()) {
            activity.verifyPhone();
        } else {
            Toast.makeText(activity, activity.getString(R.string.codigoVerificacionIncorrecto), Toast.LENGTH_SHORT).show();
        }
    }
}

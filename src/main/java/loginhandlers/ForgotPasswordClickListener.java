/*
 * The phone number typed in the login user field is trimmed and passed to
 * VerificarTelefonoFirebase as the "telefono" extra, with "recuperarPwd" set to true. An empty
 * field gets an error and focus instead, and no screen opens.
 */
package loginhandlers;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.QuariMex.tokappschool.R;

/**
 * "Forgot password": recovers the password by verifying the phone typed in the user field.
 */
public class ForgotPasswordClickListener implements View.OnClickListener {
	public final LoginActivity activity;

	public ForgotPasswordClickListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		EditText usuario = activity.findViewById(R.id.usuario);
		String telefono = usuario.getText().toString().trim();
		// A field holding only spaces trims to "" too, so it is rejected the same way as an empty
		// one.
		if (telefono.equals("")) {
			usuario.setError(activity.getString(R.string.textoIntroduceTelefono));
			usuario.requestFocus();
			return;
		}
		Intent intent = new Intent(activity, VerificarTelefonoFirebase.class);
		intent.putExtra("telefono", telefono);
		intent.putExtra("recuperarPwd", true);
		activity.startActivity(intent);
	}
}

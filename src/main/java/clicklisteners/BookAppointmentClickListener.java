package clicklisteners;

import android.app.Activity;
import android.view.View;

import com.QuariMex.pulpiandroid.LoginActivity;

/**
 * Click listener that runs the action chosen by its case number.
 * 11: Google sign-in from the login screen (result 150).
 */
public class BookAppointmentClickListener implements View.OnClickListener {
	public final Activity activity;
	public final int type;

	public BookAppointmentClickListener(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		switch (type) {
			case 11:
				LoginActivity login = (LoginActivity) activity;
				login.startActivityForResult(login.googleSignInClient.getSignInIntent(), 150);
				break;
		}
	}
}

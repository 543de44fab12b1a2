/*
 * The listener holds the change-PIN dialog's three fields, their error labels and the dialog
 * itself. Each click runs every check again against the PIN stored in preferences, so all labels
 * match the current input. Only when every check passes is the new PIN written with setCodigoPago,
 * the dialog dismissed and a confirmation dialog shown.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.tokappschool.R;

/**
 * Accept button of the change-PIN dialog: the old PIN must match the stored one, the new PIN must
 * not be empty and the confirmation must equal it. Every check updates its own error label; when
 * all pass, the new PIN is stored and a confirmation is shown.
 */
public final class ChangePinListener implements View.OnClickListener {
	public final Activity activity;
	public final EditText oldPinField;
	public final EditText newPinField;
	public final EditText confirmationField;
	public final TextView oldPinError;
	public final TextView newPinError;
	public final TextView confirmationError;
	public final Dialog dialog;

	public ChangePinListener(Activity activity, EditText oldPinField, EditText newPinField, EditText confirmationField,
			TextView oldPinError, TextView newPinError, TextView confirmationError, Dialog dialog) {
		this.activity = activity;
		this.oldPinField = oldPinField;
		this.newPinField = newPinField;
		this.confirmationField = confirmationField;
		this.oldPinError = oldPinError;
		this.newPinError = newPinError;
		this.confirmationError = confirmationError;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		// The flag gathers all three checks so every label is updated in one pass before the save
		// is decided.
		boolean error = false;
		String viejoPin = oldPinField.getText().toString();
		String nuevoPin = newPinField.getText().toString();
		// The comparison is exact, with no trimming, so "1234 " does not match a stored "1234".
		boolean pinCorrect = Services.preferences().getCodigoPago().equals(viejoPin);

		if (viejoPin.isEmpty() || !pinCorrect) {
			// With the stored PIN "1234", an empty field fails the match and shows wrong_pin_code.
			// The "current PIN empty" text shows only when the stored PIN is itself empty, so the
			// match succeeds.
			oldPinError.setText(activity.getString(pinCorrect ? R.string.pinActualVacio : R.string.wrong_pin_code));
			oldPinError.setVisibility(View.VISIBLE);
			error = true;
		} else
			oldPinError.setVisibility(View.GONE);

		if (nuevoPin.isEmpty()) {
			newPinError.setText(activity.getString(R.string.nuevoPinVacio));
			newPinError.setVisibility(View.VISIBLE);
			error = true;
		} else
			newPinError.setVisibility(View.GONE);

		// The confirmation is compared raw with the new PIN; this label gets no text here, only
		// its visibility changes.
		if (!confirmationField.getText().toString().equals(nuevoPin)) {
			confirmationError.setVisibility(View.VISIBLE);
			error = true;
		} else
			confirmationError.setVisibility(View.GONE);

		if (!error) {
			Services.preferences().setCodigoPago(nuevoPin);
			dialog.dismiss();
			new AlertDialog.Builder(activity, R.style.AppThemeDialogs)
					.setTitle(activity.getString(R.string.tituloNuevoPinGuardado))
					.setMessage(activity.getString(R.string.nuevoPinGuardado))
					.setPositiveButton(activity.getString(R.string.aceptar), null)
					.show();
		}
	}
}

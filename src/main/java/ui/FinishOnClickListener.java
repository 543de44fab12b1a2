/*
 * Whatever button or dialog fires it, this listener finishes the screen that was passed in.
 */
package ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button that closes the given screen.
 */
public final class FinishOnClickListener implements DialogInterface.OnClickListener {
	public final Activity activity;

	public FinishOnClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}

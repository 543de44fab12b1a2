/*
 * Click handler that cancels the dialog it was built with; cancelling also runs that dialog's
 * cancel listener, if one is set.
 */
package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.view.View;

/**
 * Cancels the given dialog.
 */
public final class DialogCancelClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogCancelClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.cancel();
    }
}

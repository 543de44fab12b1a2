package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Shows the given dialog again when the forgot-PIN confirmation is declined.
 */
public final class ReshowDialogListener implements DialogInterface.OnClickListener {
    public final Dialog dialog;

    public ReshowDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.show();
    }
}

package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.view.View;

/**
 * Block option of the privacy settings: asks for the access password when one is set,
 * otherwise opens the block context menu directly.
 */
public final class PrivacyBlockClickListener implements View.OnClickListener {
    public final Privacidad privacidad;

    public PrivacyBlockClickListener(Privacidad privacidad) {
        this.privacidad = privacidad;
    }

    @Override
    public final void onClick(View view) {
        privacidad.analytics.logEvent("sett_privacy_block", null);
        if (privacidad.user.pwdBloqueo != null) {
            Intent intent = new Intent();
            intent.setClass(privacidad, PwdAcceso.class);
            PwdAcceso.comprobar = true;
            privacidad.startActivityForResult(intent, Privacidad._PWD_ACCESO);
        } else {
            privacidad.getBinding().blockButton.showContextMenu();
        }
    }

}

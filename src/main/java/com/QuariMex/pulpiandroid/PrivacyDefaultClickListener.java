/*
 * Click handler that restores the privacy defaults. It sets public id, discoverable and save to
 * gallery to true in the user object and checks their switches, then sets defaultsRestored and
 * shows a short confirmation toast.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;
import android.widget.Toast;

import com.QuariMex.tokappschool.R;

/**
 * Restores the default privacy settings and checks the matching switches.
 */
public final class PrivacyDefaultClickListener implements View.OnClickListener {
    public final Privacidad privacidad;

    public PrivacyDefaultClickListener(Privacidad privacidad) {
        this.privacidad = privacidad;
    }

    @Override
    public final void onClick(View view) {
        privacidad.analytics.logEvent("sett_privacy_default", null);
        privacidad.user.idPublico = true;
        privacidad.user.descubrir = true;
        privacidad.user.guardarEnGaleria = true;
        // setChecked runs a switch's change listener, if one is set, only when its state actually
        // changes.
        privacidad.getBinding().publicIdSwitch.setChecked(true);
        privacidad.getBinding().discoverableSwitch.setChecked(true);
        privacidad.getBinding().saveToGallerySwitch.setChecked(true);
        // The flag records the reset for the activity; nothing in this handler saves the profile.
        privacidad.defaultsRestored = true;
        Toast.makeText(privacidad, R.string.ajustesRestablecidos, Toast.LENGTH_SHORT).show();
    }

}

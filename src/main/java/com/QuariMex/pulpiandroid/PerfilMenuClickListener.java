package com.QuariMex.pulpiandroid;

import android.view.View;

/**
 * Opens the context menu of the profile image.
 */
public final class PerfilMenuClickListener implements View.OnClickListener {
    public final Perfil perfil;

    public PerfilMenuClickListener(Perfil perfil) {
        this.perfil = perfil;
    }

    @Override
    public final void onClick(View v) {
        perfil.getBinding().profileImage.showContextMenu();
    }

}

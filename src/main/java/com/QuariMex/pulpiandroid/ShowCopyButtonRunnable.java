package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;

/**
 * Shows the link button of an account row; a click opens the filled-in link in the help screen.
 */
public final class ShowCopyButtonRunnable implements Runnable {
    public final Cuentas.AccountCallback holder;
    public final String phone;

    public ShowCopyButtonRunnable(Cuentas.AccountCallback holder, String phone) {
        this.holder = holder;
        this.phone = phone;
    }

    @Override
    public final void run() {
        holder.row.linkButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View v) {
                String filled = Services.registro().componerUrlBurcarColegio(phone);
                Ayuda.Show(holder.activity, filled);
            }
        });
        holder.row.linkButton.setVisibility(View.VISIBLE);
    }

}

package app.payment;

import android.content.Intent;
import android.view.View;

import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.RealizarPago;

import core.AppSession;

/**
 * Starts adding a new card for the user of the current payment flow, then closes the payment
 * screen.
 */
public final class PayClickListener implements View.OnClickListener {
    public PayClickListener() {
    }

    @Override
    public final void onClick(View view) {
        String info = Ayuda.infoText;
        new Intent();
        // Coming from a pending payment, the user comes from that payment's data; otherwise it is
        // the session user.
        if (RealizarPago.fromPending) {
            Ayuda.addNewCard((RealizarPago) CardListAdapter.appContext, RealizarPago.provider.user);
        } else {
            Ayuda.addNewCard((RealizarPago) CardListAdapter.appContext, AppSession.user);
        }
        ((RealizarPago) CardListAdapter.appContext).finish();
    }
}

/*
 * Handles a tap on the add-card button. When RealizarPago.fromPending is set, the new card is
 * added for the pending provider's user; otherwise it is added for the session user. In both cases
 * it then finishes the RealizarPago held in CardListAdapter.appContext.
 */
package app.payment;

import android.view.View;

import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.RealizarPago;

import core.AppSession;

public final class AddCardClickListener implements View.OnClickListener {
    public AddCardClickListener() {
    }

    @Override
    public final void onClick(View view) {
        if (RealizarPago.fromPending) {
            Ayuda.addNewCard((RealizarPago) CardListAdapter.appContext, RealizarPago.provider.user);
        } else {
            Ayuda.addNewCard((RealizarPago) CardListAdapter.appContext, AppSession.user);
        }
        ((RealizarPago) CardListAdapter.appContext).finish();
    }
}

package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.QuariMex.pulpiandroid.HistoricoPagos;
import com.QuariMex.pulpiandroid.NuevaTarjetaActivity;

/**
 * Opens the edit screen of the card with this id and closes the screen showing the list. From the
 * payment history, saving the edit returns to a new history screen.
 */
public final class DefaultCardClickListener implements View.OnClickListener {
    public final int cardId;

    public DefaultCardClickListener(int cardId) {
        this.cardId = cardId;
    }

    @Override
    public final void onClick(View view) {
        NuevaTarjetaActivity.editing = true;
        if (!(CardListAdapter.appContext instanceof HistoricoPagos)) {
            NuevaTarjetaActivity.returnToHistory = true;
        }
        Intent intent = new Intent(CardListAdapter.appContext, NuevaTarjetaActivity.class);
        intent.putExtra("tarjetaid", cardId);
        CardListAdapter.appContext.startActivity(intent);
        ((Activity) CardListAdapter.appContext).finish();
    }
}

/*
 * Each card row builds one of these with the adapter, that row's holder and its position. A click
 * only opens a confirmation dialog on the shared CardListAdapter.appContext. All the changes to
 * the list, the database and the default flag happen in the positive button's handler, which runs
 * when the user taps "Si".
 */
package app.payment;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.tokappschool.R;

/**
 * After confirmation, deletes the card at the holder's position from the list and the database.
 * A deleted default card hands the default role to the first remaining stored card.
 */
public final class DeleteCardClickListener implements View.OnClickListener {
    public final CardListAdapter adapter;
    public final CardListAdapter.CardHolder holder;
    /**
     * Index into adapter.cards, captured when the row was bound. It is read only when "Si" is
     * tapped, so it must still point at this card then.
     */
    public final int position;

    public DeleteCardClickListener(CardListAdapter adapter, CardListAdapter.CardHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(CardListAdapter.appContext, R.style.AppThemeDialogs);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("Borrar tarjeta");
        dialog.setMessage("Esta acción es irreversible ¿Seguro que deseas borrar esta tarjeta?");
        dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Runs the save button's own click listener before the list changes, as if the
                // user had tapped it on this row.
                holder.saveButton.performClick();
                // remove(int) returns the removed card and shifts every later card down by one, so
                // the new first card is at index 0 even when index 0 was the one removed.
                TarjetaCredito tarjeta = adapter.cards.remove(position);
                // A database failure is only logged. The card has already left the in-memory list
                // and does not come back.
                try {
                    LocalStorageServices.DatabaseService().eliminarTarjeta(tarjeta.getId());
                } catch (Exception e) {
                    Services.logger().registrarExcepcion(e);
                }
                // Example: cards [A default, B, C] and position 0. After removal the list is [B,
                // C] and B is a stored card, so every card's flag is cleared and B becomes the
                // default. An empty list, or a new-card entry in first place, leaves no default.
                if (tarjeta.isDefault() && adapter.cards.size() > 0 && !adapter.cards.get(0).esTarjetaNueva()) {
                    for (TarjetaCredito t : adapter.cards)
                        t.markAsDefault(false);
                    adapter.cards.get(0).markAsDefault(true);
                    LocalStorageServices.DatabaseService().cambiarTarjetaPorDefecto(adapter.cards.get(0).getId());
                }
                // The list is redrawn once, after both the removal and any default change.
                adapter.notifyDataSetChanged();
            }
        });
        // With a null listener, "No" only closes the dialog, and the list and database stay as
        // they were.
        dialog.setNegativeButton("No", null);
        dialog.show();
    }
}

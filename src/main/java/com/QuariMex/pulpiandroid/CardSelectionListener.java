/*
 * Handles a tap on a card in the payment card list. It updates the owning RealizarPago's
 * selectedCard and the adapter's highlighting, then opens the PIN dialog for the tapped card.
 * Selection is a toggle: tapping the selected card clears it, while tapping another card first
 * repaints every holder with the plain background and then highlights the new one. Separate
 * listener classes handle the dialog's buttons; they receive this listener and the dialog, and the
 * confirm button's listener also gets the PIN field, the card and the error text.
 */
package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.tokappschool.R;

import listeners.ItemSelectionListener;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import app.payment.CardListAdapter;

public final class CardSelectionListener implements ItemSelectionListener {
    public final RealizarPago owner;

    public CardSelectionListener(RealizarPago context) {
        owner = context;
    }

    @Override
    public void onCardSelected(int position) {
        // position indexes owner.cards, the same list the adapter shows, so the cast expects every
        // entry to be a TarjetaCredito.
        TarjetaCredito card = (TarjetaCredito) owner.cards.get(position);
        RealizarPago context = owner;
        // The comparison is by reference, so a different object holding the same data counts as
        // another card.
        if(context.selectedCard == null){
            context.selectedCard = card;
            context.cardAdapter.highlightCard(position);
        }else if(context.selectedCard == card){
            context.selectedCard = null;

            context.cardAdapter.resetBackground(position);
        }else{
            CardListAdapter cardListAdapter = context.cardAdapter;
            // Every holder gets the plain background so that no earlier highlight survives, and
            // then only the new position is highlighted.
            for(int i=0;i<cardListAdapter.holders.size();i++) {
                CardListAdapter.CardHolder holder = (CardListAdapter.CardHolder) cardListAdapter.holders.get(i);
                holder.cardView.setBackground(CardListAdapter.appContext.getResources().getDrawable(R.drawable.fondo_tarjeta));
            }
            context.selectedCard = card;

            context.cardAdapter.highlightCard(position);
        }
        owner.analytics.logEvent("sett_pay_card", null);
        final Dialog dialogoPin = new Dialog(owner.activity);
        // card is the tapped entry, not selectedCard, so the PIN dialog also opens after a tap
        // that deselected the card.
        if(card != null){
            dialogoPin.setContentView(R.layout.ventana_pin);
            dialogoPin.setTitle(owner.getResources().getString(R.string.seguridadSolicitarPin));
            final EditText pin = dialogoPin.findViewById(R.id.textPin);
            EditText pinConfirm = dialogoPin.findViewById(R.id.textPinConfirm);
            // The layout also holds a confirmation field, which is hidden here because only one
            // PIN is entered.
            pinConfirm.setVisibility(View.GONE);

            Button boton = dialogoPin.findViewById(R.id.botonDialogoComprobarPin);
            Button botonC = dialogoPin.findViewById(R.id.botonDialogoCancelar);
            TextView olvidePin = dialogoPin.findViewById(R.id.botonDialogoOlvidePIN);
            final TextView textoError = dialogoPin.findViewById(R.id.textoErrorPin);
            boton.setOnClickListener(new PinConfirmClickListener(this, pin, dialogoPin, card, textoError));
            olvidePin.setOnClickListener(new ForgotPinClickListener(this, dialogoPin));

            botonC.setOnClickListener(new DialogCancelClickListener(dialogoPin));
            dialogoPin.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// Muestra el teclado al abrir el diálogo
            dialogoPin.show();
            pin.requestFocus();// pin es el nombre del EditText

        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner.activity, R.style.AppThemeDialogs);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            String texto = owner.getResources().getString(R.string.tituloErrorTarjetaNoSeleccionada);
            alertDialogBuilder.setTitle(texto);
            texto = owner.getResources().getString(R.string.errorTarjetaNoSeleccionada);
            alertDialogBuilder.setMessage(texto);

            alertDialogBuilder.setPositiveButton(owner.getResources().getString(R.string.aceptar), null);

            alertDialogBuilder.show();
        }
    }
}

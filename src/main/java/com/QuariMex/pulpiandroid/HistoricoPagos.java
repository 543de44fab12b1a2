/*
 * Android screen that shows the stored payment cards in a horizontal list above a payment history,
 * and lets the user change or reset the payment PIN. onCreate deletes incomplete stored cards and
 * reloads the rest. It binds them to a CardListAdapter with a click listener and data observer. It
 * then runs a PaymentsLoadTask on a single-thread executor with a main-thread Handler.
 * filterPaymentsByCard rebuilds the visible payment list from the static allPayments and switches
 * between the list and its empty-state layout. The static flags openNewCardPending and
 * restartPending are read and cleared in onResume to open card registration or relaunch this
 * screen.
 */
package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.Pago;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.PagosListAdapter;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.tokappschool.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import app.payment.CardListAdapter;
import ui.BaseActivity;
import ui.CardClickListener;
import ui.CardListObserver;
import ui.PaymentsLoadTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HistoricoPagos extends BaseActivity {
    public static boolean vieneChat;
    /**
     * Kept so the anonymous listeners below can pass the activity as a Context, since inside them
     * "this" is the listener object.
     */
    public final HistoricoPagos activity = this;

    /**
     * Static and assigned in onCreate; onOptionsItemSelected logs through it, so it must be set
     * before a menu item is handled.
     */
    public static FirebaseAnalytics analytics;

    /**
     * Static, so it is shared by every instance of this screen. filterPaymentsByCard reads it and
     * needs it non-null.
     */
    public static ArrayList<Pago> allPayments;
    /**
     * Created in onCreate and possibly swapped for a clone of allPayments, so always read it
     * through the field rather than a saved reference.
     */
    public ArrayList<Pago> filteredPayments;

    public PagosListAdapter paymentsAdapter;
    /**
     * Raw list holding TarjetaCredito objects; elements are cast on read.
     */
    public ArrayList cards;
    public TarjetaCredito selectedCard = null;

    public ListView paymentsList;
    public LinearLayout emptyPaymentsLayout;
    public TextView emptyPaymentsText;
    public LinearLayout loadingLayout;
    public RecyclerView cardsRecycler;
    public LinearLayout noCardsLayout;

    /**
     * Static request flags; onResume clears them before acting so each request runs once.
     */
    public static boolean openNewCardPending = false;
    public static boolean restartPending = false;

    /**
     * Zero-pads the decimal text of n to two characters, e.g. 7 gives "07" and 12 stays "12"; -5
     * is already two characters and stays "-5".
     */
    public static String padTwoDigits(HistoricoPagos historicoPagos, int n) {
        String ss = "" + n;
        if (ss.length() <= 1) {
            return "0" + ss;
        }
        return ss;
    }

    /**
     * Expects allPayments, filteredPayments and paymentsList to be set. With a card, keeps only
     * payments whose card token matches the card's token ignoring case and whose status is
     * 24; with null, shows every payment.
     */
    public static void filterPaymentsByCard(HistoricoPagos historicoPagos, TarjetaCredito card) {
        // Cleared first so the card branch starts from an empty list; in the null branch this
        // cleared list is discarded.
        historicoPagos.filteredPayments.clear();

        if (card != null) {
            for (int i = 0; i < allPayments.size(); i++) {
                Pago payment = allPayments.get(i);
                // payment.token is dereferenced here, so every payment needs a non-null token
                // whenever a card is given.
                if (payment.token.equalsIgnoreCase(card.getToken()) && payment.estado == 24) {
                    historicoPagos.filteredPayments.add(payment);
                }
            }
        } else {
            // A shallow copy, so later changes to filteredPayments do not alter allPayments
            // itself.
            historicoPagos.filteredPayments = (ArrayList<Pago>) allPayments.clone();
        }

        // A new adapter each call binds the list to the current filteredPayments object, which the
        // null branch replaces.
        historicoPagos.paymentsAdapter = new PagosListAdapter(historicoPagos, historicoPagos.filteredPayments);
        historicoPagos.paymentsList.setAdapter(historicoPagos.paymentsAdapter);

        if (historicoPagos.filteredPayments.size() == 0) {
            historicoPagos.emptyPaymentsLayout.setVisibility(View.VISIBLE);
            historicoPagos.paymentsList.setVisibility(View.GONE);
        } else {
            historicoPagos.emptyPaymentsLayout.setVisibility(View.GONE);
            historicoPagos.paymentsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the change-PIN dialog. Each press of OK checks all three fields and shows every error
     * at once, and the new PIN is saved only when no check fails.
     */
    public final void showChangePinDialog() {
        final Dialog dialog = new Dialog(activity, R.style.AppThemeCustomDialogs);

        dialog.setContentView(R.layout.dialog_cambio_pin);
        dialog.setTitle(R.string.changePIN);

        final Button ok = dialog.findViewById(R.id.botonDialogoAceptar);
        final Button cancel = dialog.findViewById(R.id.botonDialogoCancelar);
        final EditText oldPinField = dialog.findViewById(R.id.textoViejoPin);
        final EditText newPinField = dialog.findViewById(R.id.textoNuevoPin);
        final EditText confirmationField = dialog.findViewById(R.id.textoConfirmaPin);

        final TextView textoError = dialog.findViewById(R.id.textoErrorViejoPin);
        final TextView textoNuevoPin = dialog.findViewById(R.id.textoErrorNuevoPin);
        final TextView textoConfirmacion = dialog.findViewById(R.id.textoErrorConfirmacion);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean error = false;

                String viejoPin = oldPinField.getText().toString();
                String nuevoPin = newPinField.getText().toString();
                String confirmacion = confirmationField.getText().toString();

                // onOptionsItemSelected opens this dialog only when the stored code is neither
                // null nor empty, so equals is called on a real value.
                boolean pinCorrect = Services.preferences().getCodigoPago().equals(viejoPin);

                if (viejoPin.isEmpty() || !pinCorrect) {
                    if (viejoPin.isEmpty())
                        textoError.setText(getResources().getString(R.string.pinActualVacio));
                    if (!pinCorrect)
                        textoError.setText(getResources().getString(R.string.wrong_pin_code));

                    textoError.setVisibility(View.VISIBLE);
                    error = true;
                } else
                    textoError.setVisibility(View.GONE);

                if (nuevoPin.isEmpty()) {
                    textoNuevoPin.setText(getResources().getString(R.string.nuevoPinVacio));
                    textoNuevoPin.setVisibility(View.VISIBLE);
                    error = true;
                } else
                    textoNuevoPin.setVisibility(View.GONE);

                // Exact comparison, so two empty fields count as matching and only the
                // empty-new-PIN error appears.
                if (!confirmacion.equals(nuevoPin)) {
                    textoConfirmacion.setVisibility(View.VISIBLE);
                    error = true;
                } else
                    textoConfirmacion.setVisibility(View.GONE);

                // The PIN is saved before the dialog closes, and the confirmation alert appears
                // only after both succeed. Any exception cancels the dialog without a message.
                if (!error) {
                    try {
                        Services.preferences().setCodigoPago(nuevoPin);
                        dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);
                        builder.setTitle(getResources().getString(R.string.tituloNuevoPinGuardado));
                        builder.setMessage(getResources().getString(R.string.nuevoPinGuardado));
                        builder.setPositiveButton(getResources().getString(R.string.aceptar), null);
                        builder.show();
                    } catch (Exception e) {
                        dialog.cancel();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Opens the soft keyboard with the dialog, since its content is only text fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pago_historico);

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        analytics = FirebaseAnalytics.getInstance(this);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Closes the drawer held in ContactosActivity's static field if it is open; when that
        // field is null, nothing happens.
        DrawerLayout drawerLayout = ContactosActivity.drawerLayout;
        if (drawerLayout != null && drawerLayout.isOpen()) {
            ContactosActivity.drawerLayout.closeDrawers();
        }

        // Placeholder list; it is replaced by the stored cards a few lines below.
        cards = new ArrayList<TarjetaCredito>();
        filteredPayments = new ArrayList<Pago>();

        emptyPaymentsLayout = findViewById(R.id.layout_sin_pagos);
        emptyPaymentsText = findViewById(R.id.textoSinPagos);
        loadingLayout = findViewById(R.id.layout_cargando_pagos);

        cards = LocalStorageServices.DatabaseService().getTarjetasCredito();

        // Remove stored cards that are incomplete
        for (int i = 0; i < cards.size(); i++) {
            TarjetaCredito card = (TarjetaCredito) cards.get(i);
            // A card counts as incomplete when it has neither number nor alias, or its token is
            // missing or the literal text "null".
            if ((card.getDigitos() == null && card.getDescripcion() == null) || card.getToken() == null || card.getToken().equalsIgnoreCase("null")) {
                // A failed deletion is printed and the loop moves on to the next card.
                try {
                    LocalStorageServices.DatabaseService().eliminarTarjeta(card.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reloaded after the purge so the adapter receives the cards left in storage, not the
        // incomplete ones from the first read.
        cards = LocalStorageServices.DatabaseService().getTarjetasCredito();

        cardsRecycler = findViewById(R.id.recyclerTarjetas);
        cardsRecycler.setHasFixedSize(true);

        // Horizontal, non-reversed layout so the cards scroll sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        cardsRecycler.setLayoutManager(layoutManager);

        noCardsLayout = findViewById(R.id.sinTarjetas);
        if (cards.size() == 0)
            noCardsLayout.setVisibility(View.VISIBLE);
        else
            noCardsLayout.setVisibility(View.GONE);

        CardListAdapter adapter = new CardListAdapter(this, cards);
        // Assigned to a static field, so the listener is shared by every CardListAdapter rather
        // than attached to this adapter alone.
        CardListAdapter.listener = new CardClickListener(this, adapter);
        cardsRecycler.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new CardListObserver(this));

        // A new single-thread executor per onCreate runs the load off the UI thread; the
        // main-looper Handler lets the task post work back to the UI thread.
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new PaymentsLoadTask(this, handler));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pagos, menu);
        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other item falls through to the superclass at the
        // end.
        int id = item.getItemId();

        if (id == R.id.action_cambiar_pin) {
            try {
                // Exceptions from logging, preferences or dialog building are printed, and the
                // item still counts as handled.
                analytics.logEvent("sett_pay_changepin", null);
                // With no PIN stored there is nothing to change, so an explanatory alert is shown
                // instead of the change dialog.
                if (Services.preferences().getCodigoPago() == null || Services.preferences().getCodigoPago().equalsIgnoreCase("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                            R.style.AppThemeDialogs);
                    builder.setTitle(getResources().getString(R.string.tituloSinPin));
                    builder.setMessage(getResources().getString(R.string.sinPin));
                    builder.setPositiveButton(getResources().getString(R.string.aceptar), null);
                    builder.show();
                } else
                    showChangePinDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else if (id == R.id.action_forgot_pin) {
            // Reset flow: after the user confirms with "Si", every stored card is deleted and the
            // PIN is set to "". The in-memory list is cleared and the adapter notified, so the
            // card list and no-cards layout update without a reload.
            analytics.logEvent("sett_pay_forgotpin", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialogs);

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(getResources().getString(R.string.forgoPINCode));
            builder.setMessage(getResources().getString(R.string.textoConfirmacionOlvideMiPin));
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        LocalStorageServices.DatabaseService().eliminarTodasTarjetas();
                        Services.preferences().setCodigoPago("");
                        // The views are removed and the shared cards list, which the adapter was
                        // built with, is cleared before notifying. The RecyclerView therefore sees
                        // zero items.
                        cardsRecycler.removeAllViews();
                        cards.clear();
                        cardsRecycler.getAdapter().notifyDataSetChanged();
                        noCardsLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        new AlertDialog.Builder(activity, R.style.AppThemeDialogs)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.tituloDialogoError))
                                .setMessage(getResources().getString(R.string.olvideMiPinError))
                                .setPositiveButton(getResources().getString(R.string.aceptar), null)
                                .show();
                    }
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();

            return true;
        } else if (id == android.R.id.home) {
            // The up arrow enabled in onCreate closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The flag is cleared before starting the activity, so coming back to this screen does not
        // open registration again.
        if (openNewCardPending) {
            openNewCardPending = false;

            // go to card registry
            Intent intent = new Intent(HistoricoPagos.this, NuevaTarjetaActivity.class);
            Bundle bundle = new Bundle();
            // Passes a null urlPago extra to NuevaTarjetaActivity.
            bundle.putString("urlPago", null);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // If both flags are set in one resume, the registration screen is started first and this
        // screen is then relaunched. The relaunch also clears openNewCardPending and
        // RealizarPago.fromPending.
        if (restartPending) {
            openNewCardPending = false;
            restartPending = false;
            RealizarPago.fromPending = false;
            Intent intent = getIntent();
            // The screen is finished and then started again with its own intent, so onCreate runs
            // afresh, reloading cards and payments.
            finish();
            startActivity(intent);
        }
    }
}

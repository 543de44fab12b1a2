/*
 * Click handler for the chat tab of the contacts screen. It logs an analytics event, sets the
 * title, marks the chat icon active and the other two inactive, sets the view type to 0, reloads
 * the list, shows the action button and the search item, and hides the subscriptions views.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.tokappschool.R;

/**
 * Switches the contacts screen to the chat tab.
 */
public final class ChatTabClickListener implements View.OnClickListener {
    public final ContactosActivity contactos;

    public ChatTabClickListener(ContactosActivity contactos) {
        this.contactos = contactos;
    }

    @Override
    public final void onClick(View view) {
        contactos.analytics.logEvent("toolb_chat", null);
        contactos.actionBar.setTitle(R.string.title_activity_chat);
        contactos.contentView.setVisibility(View.VISIBLE);
        contactos._chats.setCompoundDrawables(null, contactos.dameImagen(R.drawable.chaton), null, null);
        contactos._contactos.setCompoundDrawables(null, contactos.dameImagen(R.drawable.contactosoff), null, null);
        contactos._empresas.setCompoundDrawables(null, contactos.dameImagen(R.drawable.ic_suscripciones_gray), null, null);
        // Set before the refresh below; the contacts tab handler sets 1 here.
        contactos._tipoVista = 0;
        contactos.refrescarLista();
        contactos.actionButton.show();
        contactos.menu.findItem(R.id.menu_action_search).setVisible(true);
        // The subscriptions views may not exist yet, so they are hidden only when both are set.
        if (contactos.subscriptionsList != null && contactos.subscriptionsEmpty != null) {
            contactos.subscriptionsEmpty.setVisibility(View.GONE);
            contactos.subscriptionsList.setVisibility(View.GONE);
        }
    }
}

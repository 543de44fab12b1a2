/*
 * Click handler for the contacts tab of the contacts screen. It logs an analytics event, sets and
 * shows the action bar, marks the contacts icon active and the other two inactive, sets the view
 * type to 1, hides the action button, reloads the list, shows the search item and hides the
 * subscriptions views.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.tokappschool.R;

/**
 * Switches the contacts screen to the contacts tab.
 */
public final class ContactsTabClickListener implements View.OnClickListener {
    public final ContactosActivity contactos;

    public ContactsTabClickListener(ContactosActivity contactos) {
        this.contactos = contactos;
    }

    @Override
    public final void onClick(View view) {
        contactos.analytics.logEvent("toolb_contacts", null);
        contactos.actionBar.setTitle(R.string.title_activity_contactos);
        contactos.actionBar.show();
        contactos.contentView.setVisibility(View.VISIBLE);
        contactos._chats.setCompoundDrawables(null, contactos.dameImagen(R.drawable.chatoff), null, null);
        contactos._contactos.setCompoundDrawables(null, contactos.dameImagen(R.drawable.contactoson), null, null);
        contactos._empresas.setCompoundDrawables(null, contactos.dameImagen(R.drawable.ic_suscripciones_gray), null, null);
        // The chat tab handler sets 0 here; the value is set before the refresh below.
        contactos._tipoVista = 1;
        // Hidden on this tab and shown again by the chat tab handler.
        contactos.actionButton.hide();
        contactos.refrescarLista();
        contactos.menu.findItem(R.id.menu_action_search).setVisible(true);
        // Both views are checked for null because they may not have been created yet.
        if (contactos.subscriptionsList != null && contactos.subscriptionsEmpty != null) {
            contactos.subscriptionsEmpty.setVisibility(View.GONE);
            contactos.subscriptionsList.setVisibility(View.GONE);
        }
    }
}

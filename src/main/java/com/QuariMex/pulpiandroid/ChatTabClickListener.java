package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.tokappschool.R;

/**
 * Switches the contacts screen to the chat tab.
 */
public final class ChatTabClickListener implements View.OnClickListener {
    public final Contactos contactos;

    public ChatTabClickListener(Contactos contactos) {
        this.contactos = contactos;
    }

    @Override
    public final void onClick(View view) {
        contactos.analytics.logEvent("toolb_chat");
        contactos.actionBar.t(R.string.title_activity_chat);
        contactos.contentView.setVisibility(View.VISIBLE);
        contactos.chatTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.chaton), null, null);
        contactos.contactsTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.contactosoff), null, null);
        contactos.subscriptionsTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.ic_suscripciones_gray), null, null);
        contactos.currentTab = 0;
        contactos.refreshList();
        contactos.actionButton.c();
        contactos.menu.findItem(R.id.menu_action_search).setVisible(true);
        if (contactos.subscriptionsList != null || contactos.subscriptionsEmpty != null) {
            contactos.subscriptionsEmpty.setVisibility(View.GONE);
            contactos.subscriptionsList.setVisibility(View.GONE);
        }
    }
}

package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.tokappschool.R;

/**
 * Switches the contacts screen to the contacts tab.
 */
public final class ContactsTabClickListener implements View.OnClickListener {
    public final Contactos contactos;

    public ContactsTabClickListener(Contactos contactos) {
        this.contactos = contactos;
    }

    @Override
    public final void onClick(View view) {
        contactos.analytics.logEvent("toolb_contacts");
        contactos.actionBar.t(R.string.title_activity_contactos);
        contactos.actionBar.w();
        contactos.contentView.setVisibility(View.VISIBLE);
        contactos.chatTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.chatoff), null, null);
        contactos.contactsTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.contactoson), null, null);
        contactos.subscriptionsTab.setCompoundDrawables(null, contactos.loadIcon(R.drawable.ic_suscripciones_gray), null, null);
        contactos.currentTab = 1;
        contactos.actionButton.g();
        contactos.refreshList();
        contactos.menu.findItem(R.id.menu_action_search).setVisible(true);
        if (contactos.subscriptionsList != null || contactos.subscriptionsEmpty != null) {
            contactos.subscriptionsEmpty.setVisibility(View.GONE);
            contactos.subscriptionsList.setVisibility(View.GONE);
        }
    }
}

/*
 * Click handler that closes the chat search: it collapses the search view if it is expanded, shows
 * the title, hides and clears the results, and sets the chat's searchClosed flag, which the query
 * listener clears on the next text change.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * Closes the chat search: collapses the search view, restores the title and clears the results.
 */
public final class ChatSearchToggleListener implements View.OnClickListener {
    public final Chat chat;
    public final SearchView searchView;

    public ChatSearchToggleListener(Chat chat, SearchView searchView) {
        this.chat = chat;
        this.searchView = searchView;
    }

    @Override
    public final void onClick(View view) {
        // An iconified view is already collapsed, so it is left as is.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
        chat.getBinding().titleView.setVisibility(View.VISIBLE);
        chat.getBinding().searchResults.setVisibility(View.GONE);
        Chat.clearSearch(chat);
        chat.searchClosed = true;
    }

}

/*
 * Handles the chat search view, with typing and submitting sharing one rule: queries of two or
 * more characters run the search and highlight the matches, while shorter ones clear the search,
 * and the title stays hidden in both cases. Only text changes clear the chat's searchClosed flag,
 * which the close button sets.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * Query listener of the chat search view. A search runs once at least two
 * characters are entered; shorter queries clear the search.
 */
public final class ChatSearchListener implements SearchView.OnQueryTextListener {
    public final Chat chat;

    public ChatSearchListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        chat.searchClosed = false;
        chat.getBinding().titleView.setVisibility(View.GONE);
        // A one-character query such as "a" clears the results; "ab" runs the search.
        if (newText.length() >= 2) {
            Chat.searchMessages(chat, newText);
            Chat.highlightMatches(chat, newText);
            // runOnUiThread runs the block at once when called on the UI thread, otherwise it is
            // queued there.
            chat.runOnUiThread(new Runnable() { @Override public void run() { chat.getBinding().searchResults.setVisibility(View.VISIBLE); } });
        } else {
            Chat.clearSearch(chat);
            chat.getBinding().searchResults.setVisibility(View.GONE);
        }
        // Returning true marks the event as handled, so the SearchView takes no default action.
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        chat.getBinding().titleView.setVisibility(View.GONE);
        if (query.length() >= 2) {
            Chat.searchMessages(chat, query);
            Chat.highlightMatches(chat, query);
            chat.runOnUiThread(new Runnable() { @Override public void run() { chat.getBinding().searchResults.setVisibility(View.VISIBLE); } });
        } else {
            Chat.clearSearch(chat);
            chat.getBinding().searchResults.setVisibility(View.GONE);
        }
        return true;
    }

}

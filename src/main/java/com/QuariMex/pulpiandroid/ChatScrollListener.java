/*
 * Scroll handler that shows the chat's paging view while the list is not at its end and hides it
 * once the last row is visible.
 */
package com.QuariMex.pulpiandroid;

import android.widget.AbsListView;

public final class ChatScrollListener implements AbsListView.OnScrollListener {
    public final Chat chat;

    public ChatScrollListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 10, visible 5 and total 15 give 15 >= 15, so the bottom is reached and
        // the view hides.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            chat.getBinding().pagingView.hide();
            return;
        }
        chat.getBinding().pagingView.show();
    }
}

package com.QuariMex.pulpiandroid;

import android.widget.AbsListView;

import model.ChatState;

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
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            Chat chat = this.chat;
            ChatState chatState = Chat.CHAT_STATE;
            chat.getBinding().pagingView.h(null, true);
            return;
        }
        Chat chat2 = this.chat;
        ChatState chatState2 = Chat.CHAT_STATE;
        chat2.getBinding().pagingView.m(null, true);
    }
}

/*
 * Click handler that hides the chat's hint view with GONE and changes no other chat state.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

public final class ChatDismissListener implements View.OnClickListener {
    public final Chat chat;

    public ChatDismissListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onClick(View view) {
        chat.getBinding().hintView.setVisibility(View.GONE);
    }
}

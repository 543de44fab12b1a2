/*
 * Click handler that hides the chat's banner layout and records that in the chat's bannerVisible
 * flag.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

public final class ChatBannerHideListener implements View.OnClickListener {
    public final Chat chat;

    public ChatBannerHideListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onClick(View view) {
        chat.getBinding().bannerLayout.setVisibility(View.GONE);
        this.chat.bannerVisible = false;
    }
}

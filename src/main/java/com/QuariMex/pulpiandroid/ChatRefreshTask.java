/*
 * Shows or removes the typing-indicator row at the end of a chat list. Each run rescans the
 * adapter for an existing ChatElementoEscribiendo, so this task never adds a second one. With add
 * true it inserts an indicator and scrolls to it; with add false it removes the one found.
 */
package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoEscribiendo;
import com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel;

import java.util.Date;

public final class ChatRefreshTask implements Runnable {
    public final boolean add;
    public final Chat chat;

    public ChatRefreshTask(Chat chat, boolean add) {
        this.chat = chat;
        this.add = add;
    }

    @Override
    public void run() {
        // Cleared first so that only the scan below decides whether an indicator exists. The loop
        // stops at the first ChatElementoEscribiendo it finds.
        this.chat.progressItem = null;
        int i = 0;
        while (i < this.chat.adapter.getCount()) {
            IChatElementoModel listEntry = this.chat.adapter.getItem(i);
            if (listEntry instanceof ChatElementoEscribiendo) {
                this.chat.progressItem = (ChatElementoEscribiendo) listEntry;
                break;
            }
            i++;
        }
        // The received-typing time is stamped in milliseconds on every add, even when an indicator
        // already exists.
        if (this.add) {
            this.chat.lastTypingReceivedTime = new Date().getTime();
        }
        if (this.chat.progressItem != null && !this.add) {
            this.chat.adapter.remove(this.chat.progressItem);
        } else if (this.chat.progressItem == null && this.add) {
            this.chat.progressItem = new ChatElementoEscribiendo();
            this.chat.adapter.add(this.chat.progressItem);
            // Scrolls to the new last index. For example, 5 entries before the add give a count of
            // 6, so index 5 is shown.
            this.chat.scrollTo(this.chat.adapter.getCount() - 1, 0);
        }
    }
}

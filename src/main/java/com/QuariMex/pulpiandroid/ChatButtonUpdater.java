/*
 * Runnable that refreshes the chat's send button from the chat's pending items and the shared
 * static custom label. With items pending it sets the button text and the static history title,
 * hides the loading view and shows the button with a note icon above its text; with none it only
 * hides the loading view. In both cases it then installs a click listener that carries this
 * updater and its position.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.QuariMex.tokappschool.R;

import androidx.appcompat.content.res.AppCompatResources;

import listeners.ChatButtonClickListener;

/**
 * Updates the send button of the chat: shows it with its label and icon when there are
 * pending items, and sets its click listener.
 */
public final class ChatButtonUpdater implements Runnable {
    public final Chat chat;
    /**
     * List position passed on to the click listener; this class does not use it otherwise.
     */
    public final int position;

    public ChatButtonUpdater(Chat chat, int position) {
        this.chat = chat;
        this.position = position;
    }

    @Override
    public final void run() {
        // With nothing pending the button keeps whatever visibility it had; only the loading view
        // is hidden.
        if (!chat.pendingItems.isEmpty()) {
            // A null or empty label falls back to the default texts; a label such as "X" gives the
            // send text followed by " X", and the history title gets the same suffix.
            if (Chat.customLabel == null || Chat.customLabel.isEmpty()) {
                chat.getBinding().sendButton.setText(chat.getString(R.string.botonEnviarSolicitud));
                Chat.historyTitle = chat.getString(R.string.historialSolicitudesDefecto);
            } else {
                chat.getBinding().sendButton.setText(chat.getString(R.string.botonEnviar) + " " + Chat.customLabel);
                Chat.historyTitle = chat.getString(R.string.historialSolicitudesCustom) + " " + Chat.customLabel;
            }
            chat.getBinding().loadingView.setVisibility(View.GONE);
            TextView sendButton = chat.getBinding().sendButton;
            Drawable drawable = AppCompatResources.getDrawable(chat, R.drawable.ic_nota_24);
            if (drawable != null) {
                drawable.setBounds(0, 0, 0, 0);
            }
            // setCompoundDrawablesWithIntrinsicBounds sets the drawable's bounds to its intrinsic
            // size, so the icon is drawn at full size above the text; a null drawable leaves the
            // top slot empty.
            sendButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            chat.getBinding().sendButton.setVisibility(View.VISIBLE);
        } else {
            chat.getBinding().loadingView.setVisibility(View.GONE);
        }
        // Set on every run, replacing any listener installed by an earlier run.
        chat.getBinding().sendButton.setOnClickListener(new ChatButtonClickListener(this, position));
    }

}

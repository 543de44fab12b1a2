/*
 * Deletes the last character of the chat's message input on each click and does nothing when the
 * input is empty.
 */
package com.QuariMex.pulpiandroid;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

public final class BackspaceClickListener implements View.OnClickListener {
    public final Chat chat;

    public BackspaceClickListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public final void onClick(View view) {
        TextView input = chat.getBinding().messageInput;
        if (input.length() != 0) {
            Editable text = input.getEditableText();
            int start = input.length();
            int end = input.length();
            // Both bounds are the text length, so with "hello" (length 5) this deletes index 4,
            // the final "o", wherever the cursor is.
            text.delete(start - 1, end);
        }

    }
}

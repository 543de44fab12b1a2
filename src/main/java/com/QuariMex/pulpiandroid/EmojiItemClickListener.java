/*
 * Puts the tapped emoji into the chat input as an image span, either at the caret or over the
 * current selection. The text is copied into a SpannableStringBuilder, edited there and written
 * back with setText. The caret is then moved to just after the emoji. chat.updating is true for
 * the whole rewrite.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;

import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;

public final class EmojiItemClickListener implements AdapterView.OnItemClickListener {
    public final Chat chat;
    public final ArrayList<String> emojis;

    public EmojiItemClickListener(Chat chat, ArrayList<String> emojis) {
        this.chat = chat;
        this.emojis = emojis;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String emoji = emojis.get(position);
        EditText input = chat.getBinding().messageInput;
        Drawable drawable = LocalStorageServices.emoticonos().getDrawable(emoji);
        ImageSpan span = new ImageSpan(drawable, emoji, 0);
        SpannableStringBuilder builder = new SpannableStringBuilder(input.getText());
        // The flag is raised before setText and lowered after setSelection, so it brackets exactly
        // this programmatic edit.
        chat.updating = true;
        int start = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        // With the caret at 3 (start and selectionEnd both 3), the span covers 3..4, the
        // placeholder added below. With a selection from 2 to 5, it covers 2..5.
        int end = start == selectionEnd ? start + 1 : selectionEnd;
        // With no selection, insert the placeholder character that the emoji span covers; a
        // selection is covered itself, so the emoji takes its place
        if (start == selectionEnd) {
            if (start == input.length()) {
                builder.append("\ufffc");
            } else {
                builder.insert(start, "\ufffc");
            }
        }

        // The emoji string is stored as the span's source, and 0 is ImageSpan's bottom alignment.
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        input.setText(builder);
        input.setSelection(end, end);
        chat.updating = false;
    }
}

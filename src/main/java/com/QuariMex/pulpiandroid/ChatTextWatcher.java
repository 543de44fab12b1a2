/*
 * Watches the chat input box. After each edit, text that contains emoticon codes is rewritten as
 * HTML whose images come from the emoticon service, and the cursor is kept within the new length.
 * On each change it may also send a typing notice for the conversation, throttled through the
 * chat's lastTypingTime.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;

import java.util.Date;

public final class ChatTextWatcher implements TextWatcher {
    public final Chat chat;

    /**
     * Resolves each image source in the formatted HTML to an emoticon drawable looked up by path.
     */
    static final class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            return PhoneServices.emoticonos().getEmoticonoByPath(source);
        }
    }

    public ChatTextWatcher(Chat chat) {
        this.chat = chat;
    }

    @Override
    public synchronized void afterTextChanged(Editable str) {
        // El flag evita procesar de nuevo el cambio que provoca setText.
        if (!this.chat.updating) {
            this.chat.updating = true;
            // The selection is read before setText, because setText replaces the content and
            // resets the cursor.
            int selectionStart = this.chat.getBinding().messageInput.getSelectionStart();
            int selectionEnd = this.chat.getBinding().messageInput.getSelectionEnd();
            String text = str.toString();
            if (PhoneServices.emoticonos().hayEmoticonos(text)) {
                String extractedText = Chat.extractText(str);
                String formattedStr = PhoneServices.emoticonos().parseEmoticonos(extractedText);
                this.chat.getBinding().messageInput.setText(Html.fromHtml(formattedStr, new ImageGetter(), null));
                // The rendered text can be shorter than the typed codes, so a cursor past the new
                // end is clamped. For example, cursor 12 with a new length of 3 becomes an empty
                // selection at 3.
                if (selectionStart > this.chat.getBinding().messageInput.length()) {
                    selectionStart = this.chat.getBinding().messageInput.length();
                    selectionEnd = selectionStart;
                }
                this.chat.getBinding().messageInput.setSelection(selectionStart, selectionEnd);
            }
            this.chat.updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ConversacionModel conversacion = chat.getMessageInfo();
        // Typing notices go out only when tipoInterlocutor is 0.
        if (conversacion.tipoInterlocutor == 0) {
            // Sends at most one notice per 6000 ms. A change 4000 ms after the last send is
            // ignored; one at 6000 ms or later sends and restamps the time.
            if (new Date().getTime() - chat.lastTypingTime >= 6000) {
                chat.lastTypingTime = new Date().getTime();
                Services.chat().enviarEscribiendoAsync(conversacion);
            }
        }
    }
}

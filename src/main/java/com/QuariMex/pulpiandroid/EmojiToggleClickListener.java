/*
 * Toggles the chat between the soft keyboard and the emoji panel, recording which one is shown in
 * chat.emojiVisible. Hiding the panel refocuses the input and asks for the keyboard straight away.
 * Showing the panel calls Chat.updatePanel at once if the keyboard already looks hidden. Otherwise
 * it asks the input method to hide the keyboard and shows the panel only when the result confirms
 * it is hidden.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class EmojiToggleClickListener implements View.OnClickListener {
    public final Chat chat;

    public EmojiToggleClickListener(Chat chat) {
        this.chat = chat;
    }

    @Override
    public final void onClick(View view) {
        if (chat.emojiVisible) {
            chat.getBinding().messageInput.requestFocus();
            chat.getBinding().emojiPanel.setVisibility(View.GONE);
            InputMethodManager inputMethodManager = (InputMethodManager)chat.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(chat.binding.messageInput, 0);
            chat.emojiVisible = false;
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager)chat.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard counts as hidden when the input area is at least chat.keyboardHeight
            // tall.
            boolean keyboardHidden = chat.getBinding().inputArea.getHeight() >= chat.keyboardHeight;
            if (keyboardHidden) {
                Chat.updatePanel(chat, 1);
            } else {
                // Show the emoji panel once the keyboard has actually been hidden
                ResultReceiver receiver = new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // A ResultReceiver built with a null handler is called off the main
                        // thread, so the panel update is posted to the UI thread. Results other
                        // than the two hidden codes leave the panel unchanged.
                        if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN) {
                            chat.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Chat.updatePanel(chat, 1);
                                }
                            });
                        }

                    }
                };
                inputMethodManager.hideSoftInputFromWindow(chat.binding.messageInput.getWindowToken(), 0, receiver);
            }

            // The flag flips immediately, before the asynchronous panel update has run.
            chat.emojiVisible = true;
        }

    }
}

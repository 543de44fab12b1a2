package com.QuariMex.pulpiandroid;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;

import api.ApiFactory;
import app.payment.HtmlFormatter;
import app.remote.ApiClient;
import app.remote.MessageFetchTask;
import config.ConfigProvider;
import gateway.ApiFacade;
import locator.ServiceLocator;
import model.ChatInfo;
import model.ChatState;
import services.Tracker;

import java.util.Date;

public final class ChatTextWatcher implements TextWatcher {
    public final Chat chat;

    static final class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            return null;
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
            int input = this.chat.getBinding().messageInput.getSelectionStart();
            int selectEnd = this.chat.getBinding().messageInput.getSelectionEnd();
            String strSTR = str.toString();
            if (((HtmlFormatter) ConfigProvider.getHtmlFormatter()).needsFormatting(strSTR)) {
                String extractedText = Chat.extractText(str);
                String formattedStr = ((HtmlFormatter) ConfigProvider.getHtmlFormatter()).format(extractedText);
                this.chat.getBinding().messageInput.setText(Html.fromHtml(formattedStr, new ImageGetter(), null));
                if (input > this.chat.getBinding().messageInput.length()) {
                    input = this.chat.getBinding().messageInput.length();
                    selectEnd = input;
                }
                this.chat.getBinding().messageInput.setSelection(input, selectEnd);
            }
            this.chat.updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Tracker tracker = ServiceLocator.getTracker();
        Chat chat2 = this.chat;
        ChatState messageInfo = Chat.CHAT_STATE;
        ChatInfo messageInfo2 = chat2.getMessageInfo();
        tracker.getClass();
        if (messageInfo2.type == 0) {
            ApiFacade facade = ApiFactory.getApiFacade();
            int messageId = messageInfo2.id;
            ApiClient apiClient = (ApiClient) facade;
            apiClient.getClass();
            if (new Date().getTime() - apiClient.lastRequestTime >= 6000) {
                new Thread(new MessageFetchTask(apiClient, messageId)).start();
            }
        }
    }
}

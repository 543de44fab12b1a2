/*
 * A tap on a chat request button takes the message at the listener's fixed position out of the
 * chat's pending list and passes it to ResponderMensaje through that screen's static fields before
 * starting it. The button is then hidden when nothing is pending, or handed to a fresh
 * ChatButtonUpdater for the new last item.
 */
package listeners;

import android.content.Intent;
import android.view.View;

import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.pulpiandroid.Chat;
import com.QuariMex.pulpiandroid.ChatButtonUpdater;
import com.QuariMex.tokappschool.ResponderMensaje;

/**
 * Request button of the chat: opens the answer screen for the pending message at position and
 * takes it off the pending list.
 */
public final class ChatButtonClickListener implements View.OnClickListener {
    private final ChatButtonUpdater updater;
    private final int position;

    public ChatButtonClickListener(ChatButtonUpdater updater, int position) {
        this.updater = updater;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Chat chat = updater.chat;
        // The position was fixed when the listener was made, so the list may have shrunk since
        // then; for example, position 2 with only two items left makes the tap do nothing.
        if (position < 0 || position >= chat.pendingItems.size())
            return;
        ChatElementoMensajeModel pendiente = chat.pendingItems.remove(position);
        // Both static fields are set before startActivity so that they already hold this message
        // and chat when the new screen starts.
        ResponderMensaje.mensaje = pendiente.getMensaje();
        ResponderMensaje.contexto = chat;
        chat.startActivity(new Intent(chat, ResponderMensaje.class));
        // Otherwise the updater gets the last remaining index; for example, with three pending and
        // one taken, two remain and it is run with index 1.
        if (chat.pendingItems.isEmpty())
            view.setVisibility(View.GONE);
        else
            new ChatButtonUpdater(chat, chat.pendingItems.size() - 1).run();
    }
}

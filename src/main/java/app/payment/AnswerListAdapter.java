/*
 * Lists the single-choice options of a chat question as tappable texts. Binding shows one of three
 * texts: the plain option, a localized label for the bare "?otraresp?" marker, or, for a marker
 * option carrying typed text, the text after "?=". That typed text is also remembered in
 * lastOtherAnswer. Every tap stores the holder, context and question in ResponderMensaje's static
 * fields. Tapping the label or the typed text opens ResponderMensaje. Any other option asks for
 * confirmation and, on OK, calls enviar on the ResponderMensaje that is this adapter's context.
 */
package app.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;
import com.QuariMex.tokappschool.R;
import com.QuariMex.tokappschool.ResponderMensaje;

import java.util.ArrayList;

public final class AnswerListAdapter extends RecyclerView.Adapter {
    /**
     * Set only while binding; it stays null until an option with typed text is bound, and the
     * click handler matches taps against it.
     */
    public String lastOtherAnswer;
    public Context context;
    public ChatElementoMensajeModel.Holder listener;
    public ChatMensajeModel question;
    public ArrayList<String> options;
    /**
     * When true, each row is dimmed to half opacity and disabled, so its click listener never
     * runs.
     */
    public boolean readOnly;

    public AnswerListAdapter(Context context, ChatElementoMensajeModel.Holder messageListener, ChatMensajeModel message, ArrayList<String> options, boolean readOnly) {
        this.context = context;
        this.listener = messageListener;
        this.question = message;
        this.options = options;
        this.readOnly = readOnly;
    }

    @Override
    public final int getItemCount() {
        return this.options.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        AnswerHolder answerHolder = (AnswerHolder) holder;
        String option = this.options.get(i);
        // The limit -1 keeps trailing empty strings; for example "?otraresp??=Red" gives
        // ["?otraresp?", "Red"] and "?otraresp??=" gives an empty split[1].
        String[] split = option.split("\\?=", -1);
        if (option.contains("?otraresp?")) {
            if (option.equalsIgnoreCase("?otraresp?")) {
                answerHolder.answerText.setText(this.context.getString(R.string.otraRespuesta));
                return;
            }
            this.lastOtherAnswer = split[1];
            answerHolder.answerText.setText(this.lastOtherAnswer);
            return;
        }
        answerHolder.answerText.setText(option);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AnswerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.elemento_grid_respuestas, viewGroup, false));
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    /**
     * The click listener is attached once per holder and reads the text on screen when tapped, so
     * it follows whatever option the row was last rebound to.
     */
    public final class AnswerHolder extends RecyclerView.ViewHolder {
        public TextView answerText;

        public AnswerHolder(View view) {
            super(view);
            this.answerText = (TextView) view.findViewById(R.id.opcionRespuesta);
            this.answerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    String answer = AnswerHolder.this.answerText.getText().toString();
                    AnswerListAdapter answerListAdapter = AnswerListAdapter.this;
                    // These fields are set before the branch, on every tap, so ResponderMensaje
                    // sees this question whichever way the tap goes.
                    ResponderMensaje.holder = answerListAdapter.listener;
                    Context context = ResponderMensaje.contexto = answerListAdapter.context;
                    ResponderMensaje.mensaje = answerListAdapter.question;
                    // Both tests ignore case; while lastOtherAnswer is null, the second test is
                    // false.
                    if (answer.equalsIgnoreCase(context.getString(R.string.otraRespuesta)) || answer.equalsIgnoreCase(answerListAdapter.lastOtherAnswer)) {
                        answerListAdapter.context.startActivity(new Intent(answerListAdapter.context, ResponderMensaje.class));
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(answerListAdapter.context);
                    // From API 24 the HtmlCompat call with FROM_HTML_MODE_LEGACY is used, and
                    // older versions use the one-argument Html.fromHtml; either way the answer
                    // shows in bold.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setMessage(HtmlCompat.fromHtml(answerListAdapter.context.getString(R.string.dialogoConfirmarRespuesta) + " <b>" + answer + "</b> ?", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    } else {
                        builder.setMessage(Html.fromHtml(answerListAdapter.context.getString(R.string.dialogoConfirmarRespuesta) + " <b>" + answer + "</b> ?"));
                    }
                    // The answer screen that shows this list sends the confirmed option.
                    final ResponderMensaje screen = (ResponderMensaje) answerListAdapter.context;
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            screen.enviar(answer);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
            });
            // readOnly is read when the holder is created, so changing it later affects only
            // holders created afterwards.
            if (AnswerListAdapter.this.readOnly) {
                this.answerText.setAlpha(0.5f);
                this.answerText.setEnabled(false);
                return;
            }
            this.answerText.setAlpha(1.0f);
            this.answerText.setEnabled(true);
        }
    }
}

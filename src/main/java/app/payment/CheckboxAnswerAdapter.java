/*
 * Lists the options of a multiple-choice chat question as check boxes and keeps the ticked texts
 * in selectedAnswers, matching them without regard to case. When a free-text answer is given, the
 * constructor appends one extra row for it: the localized label for the bare "?otraresp?" marker,
 * or the text after "?=". Ticking or unticking a normal row adds or removes its text. Tapping the
 * free-text row, whose box is hidden, fills ResponderMensaje's static fields and opens that screen
 * instead. getSelectedAnswers returns the ticks, or null when there are none.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;
import com.QuariMex.tokappschool.R;
import com.QuariMex.tokappschool.ResponderMensaje;

import java.util.ArrayList;

public final class CheckboxAnswerAdapter extends RecyclerView.Adapter {
    public String lastOtherAnswer;
    public Context context;
    public ChatElementoMensajeModel.Holder listener;
    public ChatMensajeModel question;
    public ArrayList<String> options;
    public boolean readOnly;
    /**
     * Kept as the list passed in, not a copy, so ticks made here show in the caller's list; a null
     * argument becomes a new empty list.
     */
    public ArrayList<String> selectedAnswers;
    /**
     * After construction, holds the typed text after "?=", or the raw marker when it was the bare
     * marker; null or empty adds no row.
     */
    public String otherAnswer;

    public CheckboxAnswerAdapter(Context context, ChatElementoMensajeModel.Holder messageListener, ChatMensajeModel message, ArrayList<String> options, boolean readOnly, ArrayList<String> selectedAnswers, String otherAnswer) {
        this.context = context;
        this.listener = messageListener;
        this.question = message;
        this.options = options;
        this.readOnly = readOnly;
        if (selectedAnswers == null) {
            this.selectedAnswers = new ArrayList<>();
        } else {
            this.selectedAnswers = selectedAnswers;
        }
        this.otherAnswer = otherAnswer;
        // The extra row is appended to the passed options list itself, once per construction.
        if (otherAnswer != null && !otherAnswer.isEmpty()) {
            // For example, "?otraresp??=Red" splits to ["?otraresp?", "Red"], so "Red" is stored
            // in otherAnswer and appended as a row.
            String[] split = this.otherAnswer.split("\\?=", -1);
            if (this.otherAnswer.equalsIgnoreCase("?otraresp?")) {
                this.options.add(context.getString(R.string.otraRespuesta));
                return;
            }
            String typedAnswer = split[1];
            this.otherAnswer = typedAnswer;
            this.options.add(typedAnswer);
        }
    }

    /**
     * Returns the live list, not a copy, or null when nothing is ticked, so callers get null
     * rather than an empty list.
     */
    public final ArrayList<String> getSelectedAnswers() {
        if (this.selectedAnswers.size() > 0) {
            return this.selectedAnswers;
        }
        return null;
    }

    @Override
    public final int getItemCount() {
        return this.options.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        CheckboxAnswerHolder checkboxAnswerHolder = (CheckboxAnswerHolder) holder;
        String option = this.options.get(i);
        String[] split = option.split("\\?=", -1);
        // A recycled row may come with another option's check or hidden box.
        checkboxAnswerHolder.checkBox.setChecked(false);
        checkboxAnswerHolder.checkBox.setButtonDrawable(checkboxAnswerHolder.box);
        // Options containing the marker return early, keeping the default box and never being
        // pre-ticked.
        if (option.contains("?otraresp?")) {
            if (option.equalsIgnoreCase("?otraresp?")) {
                checkboxAnswerHolder.checkBox.setText(checkboxAnswerHolder.getAdapter().context.getString(R.string.otraRespuesta));
                return;
            }
            checkboxAnswerHolder.getAdapter().lastOtherAnswer = split[1];
            checkboxAnswerHolder.checkBox.setText(checkboxAnswerHolder.getAdapter().lastOtherAnswer);
            return;
        }
        checkboxAnswerHolder.checkBox.setText(option);
        // The typed row appended by the constructor has no marker, so it reaches this test;
        // matching it or the label hides the box with a transparent drawable.
        String text = checkboxAnswerHolder.checkBox.getText().toString();
        if (text.equalsIgnoreCase(checkboxAnswerHolder.getAdapter().otherAnswer) || text.equalsIgnoreCase(checkboxAnswerHolder.getAdapter().context.getString(R.string.otraRespuesta))) {
            checkboxAnswerHolder.checkBox.setButtonDrawable(new ColorDrawable(0));
        }
        // Ticks the row if any selected answer equals the option, ignoring case; for example, a
        // selection "yes" ticks the option "Yes".
        if (checkboxAnswerHolder.getAdapter().selectedAnswers.size() > 0) {
            int j = 0;
            while (j < checkboxAnswerHolder.getAdapter().selectedAnswers.size()) {
                if (!checkboxAnswerHolder.getAdapter().selectedAnswers.get(j).equalsIgnoreCase(option)) {
                    j++;
                } else {
                    checkboxAnswerHolder.checkBox.setChecked(true);
                    return;
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CheckboxAnswerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.elemento_grid_respuestas_multiples, viewGroup, false));
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    public final class CheckboxAnswerHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        /**
         * The box's own button drawable, saved at creation so binding can restore it on a row that
         * had it hidden.
         */
        public Drawable box;

        public CheckboxAnswerHolder(View view) {
            super(view);
            this.checkBox = (CheckBox) view.findViewById(R.id.opcionRespuesta);
            this.box = CompoundButtonCompat.getButtonDrawable(this.checkBox);
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The box toggles itself before this listener runs, so isChecked already gives
                    // the new state.
                    String answer = CheckboxAnswerHolder.this.checkBox.getText().toString();
                    // The free-text row never enters selectedAnswers; it fills the shared static
                    // fields and opens the answer screen.
                    if (answer.equalsIgnoreCase(CheckboxAnswerAdapter.this.otherAnswer) || answer.equalsIgnoreCase(CheckboxAnswerAdapter.this.context.getString(R.string.otraRespuesta))) {
                        CheckboxAnswerAdapter checkboxAnswerAdapter = CheckboxAnswerAdapter.this;
                        ResponderMensaje.holder = checkboxAnswerAdapter.listener;
                        ResponderMensaje.contexto = checkboxAnswerAdapter.context;
                        ResponderMensaje.mensaje = checkboxAnswerAdapter.question;
                        CheckboxAnswerAdapter.this.context.startActivity(new Intent(CheckboxAnswerAdapter.this.context, ResponderMensaje.class));
                    } else if (CheckboxAnswerHolder.this.checkBox.isChecked()) {
                        // The displayed text is stored, which for a normal row is the option
                        // itself, so binding can match it back.
                        CheckboxAnswerAdapter.this.selectedAnswers.add(answer);
                    } else if (CheckboxAnswerHolder.this.getAdapter().selectedAnswers.size() > 0) {
                        // Unticking removes the first entry equal to the text, ignoring case, and
                        // stops; with an empty list it does nothing.
                        int i = 0;
                        while (i < CheckboxAnswerHolder.this.getAdapter().selectedAnswers.size()) {
                            if (!answer.equalsIgnoreCase(CheckboxAnswerHolder.this.getAdapter().selectedAnswers.get(i))) {
                                i++;
                            } else {
                                CheckboxAnswerHolder.this.getAdapter().selectedAnswers.remove(i);
                                return;
                            }
                        }
                    }
                }
            });
            // Read once per holder at creation; a disabled box takes no clicks.
            if (CheckboxAnswerAdapter.this.readOnly) {
                this.checkBox.setAlpha(0.5f);
                this.checkBox.setEnabled(false);
                return;
            }
            this.checkBox.setAlpha(1.0f);
            this.checkBox.setEnabled(true);
        }

        /**
         * Returns the enclosing adapter, the same instance as CheckboxAnswerAdapter.this.
         */
        final CheckboxAnswerAdapter getAdapter() {
            return CheckboxAnswerAdapter.this;
        }
    }
}

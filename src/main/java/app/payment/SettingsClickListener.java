package app.payment;

import android.view.View;

/**
 * Turns the card over to its back, where the delete, default and back buttons are. While the back
 * shows (mode 1), taps on the card are not forwarded.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final CardListAdapter adapter;
    public final CardListAdapter.CardHolder holder;

    public SettingsClickListener(CardListAdapter adapter, CardListAdapter.CardHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.mode = 1;
        holder.backLayout.setVisibility(View.VISIBLE);
        holder.frontLayout.setVisibility(View.GONE);
    }
}

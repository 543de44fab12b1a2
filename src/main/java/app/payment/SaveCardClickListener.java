/*
 * Undoes SettingsClickListener on the same holder. It puts mode back to 0 and swaps which of the
 * two layouts is visible.
 */
package app.payment;

import android.view.View;

/**
 * Turns the card back to its front (mode 0), where taps select it again.
 */
public final class SaveCardClickListener implements View.OnClickListener {
    public final CardListAdapter adapter;
    public final CardListAdapter.CardHolder holder;
    public final int position;

    public SaveCardClickListener(CardListAdapter adapter, CardListAdapter.CardHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        holder.mode = 0;
        holder.frontLayout.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the back takes no space while the front shows.
        holder.backLayout.setVisibility(View.GONE);
    }
}

/*
 * Shows a positive count in the holder activity's badge view and hides that view when the count is
 * zero or less; it runs as a Runnable so it can be posted for later execution.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;
import android.widget.TextView;

import com.QuariMex.tokappschool.R;

public final class BadgeUpdateRunnable implements Runnable {
    public final InicioActivity.InicioCounterCallback holder;
    public final Integer count;

    public BadgeUpdateRunnable(InicioActivity.InicioCounterCallback holder, Integer count) {
        this.holder = holder;
        this.count = count;
    }

    @Override
    public void run() {
        String badge;
        // Zero or negative counts become an empty string, and the empty string is what hides the
        // badge below.
        if (count > 0) {
            badge = count.toString();
        } else {
            badge = "";
        }

        TextView textView = holder.activity.findViewById(R.id.badge);
        if (!badge.equals("")) {
            textView.setText(badge);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

    }
}

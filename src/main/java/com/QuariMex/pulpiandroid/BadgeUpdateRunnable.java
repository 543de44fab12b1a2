package com.QuariMex.pulpiandroid;

import android.widget.Button;
import android.widget.TextView;

import com.QuariMex.tokappschool.R;

import androidx.appcompat.app.AppCompatActivity;

public final class BadgeUpdateRunnable implements Runnable {
    public final InicioActivity.InicioCounterCallback holder;
    public final Integer count;

    public BadgeUpdateRunnable(InicioActivity.InicioCounterCallback holder, Integer count) {
        this.holder = holder;
        this.count = count;
    }

    @Override
    public void run() {
        InicioActivity.InicioCounterCallback callback = holder;
        AppCompatActivity activity = callback.activity;
        Integer value = count;
        Button button = callback.badgeButton;

        String badge;
        if (value > 0) {
            badge = value.toString();
        } else {
            badge = "";
        }

        TextView textView = activity.findViewById(R.id.badge);
        if (!badge.equals("")) {
            textView.setText(badge);
            textView.setVisibility(0);
        } else {
            textView.setVisibility(8);
        }

    }
}

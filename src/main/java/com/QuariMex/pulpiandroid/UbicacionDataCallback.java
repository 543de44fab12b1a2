package com.QuariMex.pulpiandroid;

import services.Listener;

public final class UbicacionDataCallback implements Listener {
    public final UbicacionActivity activity;
    public final UbicacionActivity.UbicacionViewHolder holder;

    public UbicacionDataCallback(UbicacionActivity ubicacionActivity, UbicacionActivity.UbicacionViewHolder ubicacionViewHolder) {
        this.activity = ubicacionActivity;
        this.holder = ubicacionViewHolder;
    }

    @Override
    public void onResult(final Object so) {
        this.activity.runOnUiThread(new UbicacionUpdateRunnable(this));
    }
}

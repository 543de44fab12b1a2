package com.QuariMex.pulpiandroid;

import android.graphics.Bitmap;
import android.view.View;

import contracts.ResultListener;
import model.PlaceSearch;

public final class UbicacionImageCallback implements ResultListener<Object> {
    public final UbicacionActivity activity;
    public final PlaceSearch info;
    public final UbicacionActivity.UbicacionViewHolder holder;

    public UbicacionImageCallback(UbicacionActivity activity, PlaceSearch info, UbicacionActivity.UbicacionViewHolder holder) {
        this.activity = activity;
        this.info = info;
        this.holder = holder;
    }

    @Override
    public final void onResult(final Object image) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                info.item.image = image;
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.logoImage.setImageBitmap((Bitmap)image);
            }
        });
    }
}

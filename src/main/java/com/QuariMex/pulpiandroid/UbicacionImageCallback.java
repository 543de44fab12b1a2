/*
 * Receives a company logo loaded by the locations service. On the UI thread, it caches the logo on
 * the offer's company and shows it in the holder's logo view.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.Bitmap;
import android.view.View;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;

public final class UbicacionImageCallback implements IAction<Object> {
    public final UbicacionActivity activity;
    public final OfertaModel info;
    public final UbicacionActivity.UbicacionViewHolder holder;

    public UbicacionImageCallback(UbicacionActivity activity, OfertaModel info, UbicacionActivity.UbicacionViewHolder holder) {
        this.activity = activity;
        this.info = info;
        this.holder = holder;
    }

    @Override
    public final void Do(final Object image) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Caching the image in bitmapLogo lets UbicacionUpdateRunnable show it directly
                // next time instead of loading it again.
                info.getEmpresa().bitmapLogo = image;
                holder.logoImage.setVisibility(View.VISIBLE);
                // The image arrives as Object and is cast to Bitmap, so the loader must deliver a
                // Bitmap.
                holder.logoImage.setImageBitmap((Bitmap)image);
            }
        });
    }
}

/*
 * Receives loaded location data and schedules an UbicacionUpdateRunnable on the activity's UI
 * thread. The passed model is not used here; the runnable gets this callback, whose activity and
 * holder fields it can read.
 */
package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;

public final class UbicacionDataCallback implements IAction<UbicacionModel> {
    public final UbicacionActivity activity;
    public final UbicacionActivity.UbicacionViewHolder holder;

    public UbicacionDataCallback(UbicacionActivity ubicacionActivity, UbicacionActivity.UbicacionViewHolder ubicacionViewHolder) {
        this.activity = ubicacionActivity;
        this.holder = ubicacionViewHolder;
    }

    @Override
    public void Do(final UbicacionModel ubicacion) {
        this.activity.runOnUiThread(new UbicacionUpdateRunnable(this));
    }
}

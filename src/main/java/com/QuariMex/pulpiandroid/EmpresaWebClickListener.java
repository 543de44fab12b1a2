/*
 * Opens the offer company's first web address through Ayuda.Show when the attached button is
 * clicked.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;

public final class EmpresaWebClickListener implements View.OnClickListener {
    public final UbicacionActivity activity;
    public final OfertaModel info;

    public EmpresaWebClickListener(UbicacionActivity activity, OfertaModel info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        EmpresaModel item = info.getEmpresa();
        // web1 is passed on unchecked here; UbicacionUpdateRunnable makes the button visible only
        // when web1 is non-empty.
        Ayuda.Show(activity, item.web1);
    }
}

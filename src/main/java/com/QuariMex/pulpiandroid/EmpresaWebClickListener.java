package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import model.ListItem;
import model.PlaceSearch;

public final class EmpresaWebClickListener implements View.OnClickListener {
    public final UbicacionActivity activity;
    public final PlaceSearch info;

    public EmpresaWebClickListener(UbicacionActivity activity, PlaceSearch info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        ListItem item = info.item;
        Context context = activity;
        Intent intent = (new Intent()).setClass(context, SuscripcionesEmpresaWebViewActivity.class);
        intent.putExtra("empresaId", item.id);
        context.startActivity(intent);
    }
}

/*
 * Fills the location screen with the company of the activity's current offer. It swaps the loading
 * view for the content, writes the address and short description, wires the web button and sets up
 * the logo. The logo has three cases: a zero logo id hides it, a cached bitmap is shown directly,
 * and otherwise the image is requested from the locations service. In that last case
 * UbicacionImageCallback later shows and caches it.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.Bitmap;
import android.view.View;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IUbicacionesService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;

public final class UbicacionUpdateRunnable implements Runnable {
    public final UbicacionDataCallback holder;

    public UbicacionUpdateRunnable(UbicacionDataCallback holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        UbicacionActivity activityRef = holder.activity;
        UbicacionActivity.UbicacionViewHolder holderRef = holder.holder;
        // contentItem must be an OfertaModel; any other type makes this cast throw.
        OfertaModel currentPlace = (OfertaModel)activityRef.contentItem;
        holderRef.loadingView.setVisibility(View.INVISIBLE);
        holderRef.contentView.setVisibility(View.VISIBLE);
        holderRef.infoLayout.setVisibility(View.VISIBLE);
        holderRef.addressText.setVisibility(View.VISIBLE);
        // Street, postal code and city end up on three lines separated by CRLF.
        String address = currentPlace.getEmpresa().direccion + "\r\n" + currentPlace.getEmpresa().codigoPostal + "\r\n" + currentPlace.getEmpresa().ciudad;

        holderRef.addressText.setText(address);
        holderRef.descText.setVisibility(View.VISIBLE);
        holderRef.descText.setText(currentPlace.getEmpresa().shortDescription);
        // Visibility is only raised here, so a missing web address leaves the button in whatever
        // state the layout gave it, while the listener is attached either way.
        if (currentPlace.getEmpresa().web1 != null && !currentPlace.getEmpresa().web1.isEmpty()) holderRef.webButton.setVisibility(View.VISIBLE);
        holderRef.webButton.setOnClickListener(new EmpresaWebClickListener(activityRef, currentPlace));

        EmpresaModel item = currentPlace.getEmpresa();
        // A logo id of 0 means there is no logo to show, so nothing is loaded.
        if (item.logoId == 0) {
            holderRef.logoImage.setVisibility(View.GONE);
        } else if (item.bitmapLogo != null) {
            holderRef.logoImage.setVisibility(View.VISIBLE);
            holderRef.logoImage.setImageBitmap((Bitmap)currentPlace.getEmpresa().bitmapLogo);
        } else {
            IUbicacionesService loader = Services.ubicaciones();
            int imageId = currentPlace.getEmpresa().logoId;
            IAction<Object> callback = new UbicacionImageCallback(activityRef, currentPlace, holderRef);
            loader.cargarImagen(imageId, 0, callback);
        }

    }
}

package com.QuariMex.pulpiandroid;

import android.graphics.Bitmap;
import android.view.View;

import contracts.ImageService;
import contracts.ResultListener;
import locator.ServiceLocator;
import model.ListItem;
import model.PlaceSearch;
import services.ImageServiceImpl;

public final class UbicacionUpdateRunnable implements Runnable {
    public final UbicacionDataCallback holder;

    public UbicacionUpdateRunnable(UbicacionDataCallback holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        UbicacionDataCallback holder = UbicacionUpdateRunnable.this.holder;
        UbicacionActivity activityRef = holder.activity;
        UbicacionActivity.UbicacionViewHolder holderRef = holder.holder;
        PlaceSearch currentPlace = (PlaceSearch)activityRef.contentItem;
        holderRef.loadingView.setVisibility(View.INVISIBLE);
        holderRef.contentView.setVisibility(View.VISIBLE);
        holderRef.infoLayout.setVisibility(View.VISIBLE);
        holderRef.nameText.setVisibility(View.VISIBLE);
        String address = currentPlace.item.line1 + "\r\n" + currentPlace.item.line2 + "\r\n" + currentPlace.item.line3;

        holderRef.nameText.setText(address);
        holderRef.descText.setVisibility(View.VISIBLE);
        holderRef.descText.setText(currentPlace.item.description);
        if (currentPlace.item.hasWeb != 0) holderRef.webButton.setVisibility(View.VISIBLE);
        holderRef.webButton.setOnClickListener(new EmpresaWebClickListener(activityRef, currentPlace));

        ListItem item = currentPlace.item;
        if (item.imageId == 0) {
            holderRef.logoImage.setVisibility(View.GONE);
        } else if (item.image != null) {
            holderRef.logoImage.setVisibility(View.VISIBLE);
            holderRef.logoImage.setImageBitmap((Bitmap)currentPlace.item.image);
        } else {
            ImageService loader = ServiceLocator.getImageService();
            int imageId = currentPlace.item.imageId;
            ResultListener callback = new UbicacionImageCallback(activityRef, currentPlace, holderRef);
            ((ImageServiceImpl)loader).loadImage(imageId, 0, callback);
        }

    }
}

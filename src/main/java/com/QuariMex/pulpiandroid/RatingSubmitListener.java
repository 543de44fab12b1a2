package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import api.ApiFactory;
import app.contacts.task.ChannelBinding;
import app.contacts.task.LoadingHelper;
import app.remote.ApiClient;
import app.remote.RatingTask;
import com.QuariMex.tokappschool.R;
import locator.ServiceLocator;
import model.ListItem;
import services.ChannelProvider;
import services.Listener;

public final class RatingSubmitListener implements View.OnClickListener {
    public final UbicacionActivity activity;
    public final AlertDialog dialog;
    public final RatingBar ratingBar;

    public RatingSubmitListener(UbicacionActivity ubicacionActivity, AlertDialog alertDialog, RatingBar ratingBar) {
        this.activity = ubicacionActivity;
        this.dialog = alertDialog;
        this.ratingBar = ratingBar;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        ChannelProvider channelProvider = ServiceLocator.getChannelProvider();
        ListItem miUbicacion = this.activity.ubicacion;
        float rating = this.ratingBar.getRating();
        Listener ratingCallback = new Listener() {
            @Override
            public void onResult(Object serverResponds) {
                Integer rating = (Integer) serverResponds;
                if (rating.intValue() != 0) {
                    switch (RatingSubmitListener.this.activity.ubicacion.type) {
                        case 1:
                            RatingSubmitListener.this.activity.getPrimaryBinding().ratingBar.setRating(rating.intValue() / 2.0F);
                            break;
                        case 2:
                            RatingSubmitListener.this.activity.getSecondaryBinding().ratingBar.setRating(rating.intValue() / 2.0F);
                            break;
                    }
                    ((LoadingHelper) ServiceLocator.getHelperProvider()).dismiss();
                    Toast.makeText(RatingSubmitListener.this.activity.getBaseContext(), R.string.exitoEnviarValoracion, Toast.LENGTH_LONG).show();
                    return;
                }
                ((LoadingHelper) ServiceLocator.getHelperProvider()).dismiss();
                Toast.makeText(RatingSubmitListener.this.activity.getBaseContext(), R.string.falloEnviarValoracion, Toast.LENGTH_LONG).show();
            }
        };
        ChannelBinding channelBinding = (ChannelBinding) channelProvider;
        channelBinding.getClass();
        ApiClient apiClient = (ApiClient) ApiFactory.getApiFacade();
        new RatingTask(apiClient, miUbicacion.id, rating, ratingCallback, miUbicacion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        ((LoadingHelper) ServiceLocator.getHelperProvider()).show(this.activity);
    }
}

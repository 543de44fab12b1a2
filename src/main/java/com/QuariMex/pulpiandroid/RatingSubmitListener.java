/*
 * Sends the rating chosen in a dialog for the activity's location. A click closes the dialog,
 * submits the rating bar value through the locations service and shows a progress indicator. The
 * answer is moved to the UI thread: a non-zero score updates the rating bar matching the
 * location's tipo and shows a success toast, and zero shows a failure toast.
 */
package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IUbicacionesService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.tokappschool.R;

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
        IUbicacionesService ubicacionesService = Services.ubicaciones();
        UbicacionModel miUbicacion = this.activity.ubicacion;
        float rating = this.ratingBar.getRating();
        final IAction<Integer> ratingCallback = new IAction<Integer>() {
            @Override
            public void Do(Integer rating) {
                // Zero is the failure answer. Any other score is halved for the star bar, so 7
                // becomes 3.5 stars.
                if (rating.intValue() != 0) {
                    // tipo 1 updates the primary binding and tipo 2 the secondary one. Any other
                    // value updates no bar but still closes the progress indicator and shows
                    // success.
                    switch (RatingSubmitListener.this.activity.ubicacion.tipo) {
                        case 1:
                            RatingSubmitListener.this.activity.getPrimaryBinding().ratingBar.setRating(rating.intValue() / 2.0F);
                            break;
                        case 2:
                            RatingSubmitListener.this.activity.getSecondaryBinding().ratingBar.setRating(rating.intValue() / 2.0F);
                            break;
                    }
                    // The progress indicator is closed on both paths before the toast.
                    Services.Utilidades().cancelProgress();
                    Toast.makeText(RatingSubmitListener.this.activity.getBaseContext(), R.string.exitoEnviarValoracion, Toast.LENGTH_LONG).show();
                    return;
                }
                Services.Utilidades().cancelProgress();
                Toast.makeText(RatingSubmitListener.this.activity.getBaseContext(), R.string.falloEnviarValoracion, Toast.LENGTH_LONG).show();
            }
        };
        // The service answers on its own thread; the views are updated on the UI thread.
        ubicacionesService.enviarPuntuacionUbicacion(miUbicacion, rating, new IAction<Integer>() {
            @Override
            public void Do(final Integer puntuacion) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ratingCallback.Do(puntuacion);
                    }
                });
            }
        });
        // The progress indicator is shown after the request is started. ratingCallback closes it
        // on either outcome.
        Services.Utilidades().showProgress(this.activity);
    }
}

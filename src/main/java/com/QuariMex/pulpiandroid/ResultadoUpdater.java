/*
 * Fills the results card on a location screen's secondary layout once results arrive. With a
 * non-empty list it shows the results section and treats the activity's location as an
 * EmpresaModel. If that company has offers, the card shows the first offer's title, description,
 * logo and distance. The detail button is then wired to a ResultsClickListener over the results.
 * An empty list changes nothing, and missing offers are only logged.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Exception.OfertasNoCargadasException;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IGeoService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokappschool.R;

import listeners.OffersCallback;

import java.util.ArrayList;

public final class ResultadoUpdater implements Runnable {
    public final OffersCallback activityHolder;
    /**
     * Raw list passed on to the detail button. Only its size is checked here.
     */
    public final ArrayList resultados;

    public ResultadoUpdater(OffersCallback activityHolder, ArrayList resultados) {
        this.activityHolder = activityHolder;
        this.resultados = resultados;
    }

    @Override
    public void run() {
        if (this.resultados.size() != 0) {
            UbicacionActivity activity = this.activityHolder.activity;
            // Always uses the secondary binding, whatever the location's tipo.
            UbicacionActivity.UbicacionBinding binding = activity.getSecondaryBinding();
            binding.resultsLayout.setVisibility(View.VISIBLE);
            binding.resultCard.setVisibility(View.VISIBLE);
            View resultado = binding.resultCard;
            UbicacionModel miUbicacion = this.activityHolder.activity.ubicacion;
            try {
                // Views are looked up inside the result card, not in the whole activity.
                ImageView imageItem = (ImageView)resultado.findViewById(R.id.ivImagenResultados);
                TextView tvTitulo = (TextView)resultado.findViewById(R.id.tvTituloResultados);
                TextView tvDescripcion = (TextView)resultado.findViewById(R.id.tvDescripcionResultados);
                TextView tvDistancia = (TextView)resultado.findViewById(R.id.tvDistanciaResultados);
                // The location must be an EmpresaModel, or the cast throws ClassCastException,
                // which is not caught here. A null offer list throws OfertasNoCargadasException.
                // The outer catch only logs it, so the text is left unchanged while the detail
                // button is still shown.
                if (((EmpresaModel) miUbicacion).getOfertasEmpresa() == null) {
                    throw new OfertasNoCargadasException();
                }
                // Accede a los datos de la ubicación.
                if (((EmpresaModel) miUbicacion).getOfertasEmpresa().size() > 0) {
                    resultado.setVisibility(View.VISIBLE);
                    // Si la ubicación tiene algún item en su contenido, muestra el primero.
                    imageItem.setVisibility(View.INVISIBLE);
                    if (((EmpresaModel) miUbicacion).getOfertasEmpresa() == null) {
                        throw new OfertasNoCargadasException();
                    }
                    UbicacionModel firstItem = ((EmpresaModel) miUbicacion).getOfertasEmpresa().get(0);
                    // The holder is built from the activity. ImageLoadCallback calls runOnUiThread
                    // on that holder's owner.
                    IAction<Object> callback = new ImageLoadCallback(new ListaComentarios.CommentHolder(activity), imageItem);

                    // Si el item tiene imagen, la descarga.
                    if (firstItem.logoId != 0) {
                        // A bitmapLogo already held is shown directly; otherwise getThumbAsync
                        // loads it and calls the callback. With logoId 0 nothing is loaded, and
                        // the image stays invisible.
                        if(firstItem.bitmapLogo == null){
                            firstItem.getThumbAsync(callback);
                        }else {
                            callback.Do(firstItem.bitmapLogo);
                        }
                    }
                    if (((EmpresaModel) miUbicacion).getOfertasEmpresa() != null) {
                        UbicacionModel firstItem2 = ((EmpresaModel) miUbicacion).getOfertasEmpresa().get(0);
                        tvTitulo.setText(firstItem2.nombre);
                    } else {
                        throw new OfertasNoCargadasException();
                    }
                    if (((EmpresaModel) miUbicacion).getOfertasEmpresa() != null) {
                        UbicacionModel firstItem3 = ((EmpresaModel) miUbicacion).getOfertasEmpresa().get(0);
                        tvDescripcion.setText(firstItem3.descripcion);
                    } else {
                        throw new OfertasNoCargadasException();
                    }

                    try {
                        IGeoService locationService = PhoneServices.geo();
                        // The distance runs from the location's position to the current position
                        // and is formatted by the geo service. Any failure shows an error dialog
                        // but leaves the rest of the card in place.
                        double distance = miUbicacion.posicion.getDistancia(PhoneServices.geo().getPosicionActual());
                        tvDistancia.setText(locationService.getTextoDistancia(distance));

                    } catch (Exception e) {
                        ApplicationService.showErrorDialog(activity, activity.getString(R.string.errorDistancia));
                    }
                }
            } catch (OfertasNoCargadasException e) {
                Services.logger().registrarExcepcion(e);
            }

            // The detail button is wired whenever results exist, even if the offers are missing or
            // empty.
            binding.detailButton.setVisibility(View.VISIBLE);
            binding.detailButton.setOnClickListener(activity.new ResultsClickListener(this.resultados));
        }
    }

}

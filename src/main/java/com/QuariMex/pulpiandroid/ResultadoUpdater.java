package com.QuariMex.pulpiandroid;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import api.ApiFactory;
import app.payment.LocationHelper;
import app.remote.ImageClient;
import config.ConfigProvider;
import errors.MissingDataException;
import listeners.ChildrenCallback;
import listeners.ResultListener;
import location.LocationService;
import locator.ServiceLocator;
import logging.ErrorLogger;
import model.Folder;
import model.ListItem;
import model.ValueForwarder;

import java.util.ArrayList;

public final class ResultadoUpdater implements Runnable {
    public final ChildrenCallback activityHolder;
    public final ArrayList resultados;

    public ResultadoUpdater(ChildrenCallback distanceCalculatorVar, ArrayList arrayList) {
        this.activityHolder = distanceCalculatorVar;
        this.resultados = arrayList;
    }

    @Override
    public void run() {
        if (this.resultados.size() != 0) {
            UbicacionActivity a = this.activityHolder.activity;
            UbicacionActivity.UbicacionBinding binding = a.getSecondaryBinding();
            binding.resultsLayout.setVisibility(0);
            binding.resultCard.setVisibility(0);
            View resultado = binding.resultCard;
            ListItem miUbicacion = this.activityHolder.activity.ubicacion;
            try {
                ImageView imageItem = (ImageView)resultado.findViewById(R.id.ivImagenResultados);
                TextView tvTitulo = (TextView)resultado.findViewById(R.id.tvTituloResultados);
                TextView tvDescripcion = (TextView)resultado.findViewById(R.id.tvDescripcionResultados);
                TextView tvDistancia = (TextView)resultado.findViewById(R.id.tvDistanciaResultados);
                if (((Folder) miUbicacion).children == null) {
                    throw new MissingDataException();
                }
                // Accede a los datos de la ubicación.
                if (((Folder) miUbicacion).children.size() > 0) {
                    resultado.setVisibility(View.VISIBLE);
                    // Si la ubicación tiene algún item en su contenido, muestra el primero.
                    imageItem.setVisibility(View.INVISIBLE);
                    if (((Folder) miUbicacion).children == null) {
                        throw new MissingDataException();
                    }
                    ListItem firstItem = ((Folder) miUbicacion).children.get(0);
                    final ImageView imageViewFinal = imageItem;
                    ResultListener callback = new ResultListener(a, imageViewFinal);

                    // Si el item tiene imagen, la descarga.
                    if (firstItem.imageId != 0) {
                        if(firstItem.cachedImage == null){
                            ((ImageClient) ApiFactory.getImageApi()).loadImage(firstItem.imageId, 0, new ValueForwarder(firstItem, callback));
                        }else {
                            callback.onResult(firstItem.cachedImage);
                        }
                    }
                    if (((Folder) miUbicacion).children != null) {
                        ListItem firstItem2 = ((Folder) miUbicacion).children.get(0);
                        tvTitulo.setText(firstItem2.title);
                    } else {
                        throw new MissingDataException();
                    }
                    if (((Folder) miUbicacion).children != null) {
                        ListItem firstItem3 = ((Folder) miUbicacion).children.get(0);
                        tvDescripcion.setText(firstItem3.description);
                    } else {
                        throw new MissingDataException();
                    }

                    try {
                        LocationService locationService = ConfigProvider.getLocationService();
                        double distance = ((Folder) miUbicacion).distanceCalculator.distanceTo(((LocationHelper) (ConfigProvider.getLocationService())).getLocation());
                        tvDistancia.setText(((LocationHelper) locationService).formatDistance(distance));

                    } catch (Exception e) {
                        ApplicationService.showLocationError(a);
                    }
                }
            } catch (MissingDataException e) {
                ((ErrorLogger) ServiceLocator.getLogger()).log(e);
            }

            binding.detailButton.setVisibility(0);
            binding.detailButton.setOnClickListener(a.new ResultsClickListener(this.resultados));
        }
    }

}

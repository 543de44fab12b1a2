package com.QuariMex.pulpiandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokapp.R;

/**
 * Shows a place (company or offer): name, address, description and a button to its map.
 * The chat rows set datosUbicacion before starting this screen.
 */
public class UbicacionActivity extends AppCompatActivity {
    public static UbicacionModel datosUbicacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubicacion_activity);

        final UbicacionModel ubicacion = datosUbicacion;
        setTitle(ubicacion.nombre);
        ((TextView) findViewById(R.id.ubicacionNombre)).setText(ubicacion.nombre);
        ((TextView) findViewById(R.id.ubicacionDireccion)).setText(ubicacion.direccion);
        ((TextView) findViewById(R.id.ubicacionDescripcion)).setText(ubicacion.descripcion);

        Button mapa = (Button) findViewById(R.id.ubicacionBotonMapa);
        if (ubicacion.posicion == null) {
            mapa.setVisibility(View.GONE);
        } else {
            mapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneServices.geo().abrirMapa(ubicacion.posicion, UbicacionActivity.this);
                }
            });
        }
    }
}

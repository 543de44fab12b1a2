/*
 * Fragment that shows an index number on a background color, both passed in through its arguments
 * bundle by newInstance and read back in onCreate. Reading them from arguments rather than
 * constructor parameters lets the system restore them when it recreates the fragment.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.QuariMex.tokapp.R;

public class PagosPorTarjeta extends Fragment {

    private int color;
    private int index;

    private static final String BACKGROUND_COLOR = "color";
    private static final String INDEX = "index";

    public static PagosPorTarjeta newInstance(int backgroundColor, int index) {

        PagosPorTarjeta fragmentPago = new PagosPorTarjeta();

        //insert an arguments variable which contains a bundle object
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_COLOR, backgroundColor);
        args.putInt(INDEX, index);

        //To set the argument to our fragment call setArguments method which is already defined in the fragment class
        fragmentPago.setArguments(args);
        // A retained instance keeps its fields across activity recreation.
        fragmentPago.setRetainInstance(true);

        return fragmentPago;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Without arguments the page falls back to gray and index -1.
        color = getArguments() != null ? getArguments().getInt(BACKGROUND_COLOR) : Color.GRAY;
        index = getArguments() != null ? getArguments().getInt(INDEX) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_pagos_tarjeta_credito, container, false);

        TextView textoIndice = (TextView) rootView.findViewById(R.id.tarjetaIndex);
        // The index is shown as text; setText(int) would instead look up a string resource.
        textoIndice.setText(String.valueOf(index));

        rootView.setBackgroundColor(color);
        return rootView;
    }
}

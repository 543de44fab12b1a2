/*
 * The two static fields are a hand-off the caller fills before starting the screen. onCreate
 * builds one CheckBox per group in list order and keeps them in _checks, so box i always belongs
 * to group i. The result starts as RESULT_CANCELED, which is what back leaves. A successful save
 * copies the boxes into the groups' integrante flags and returns RESULT_OK. A failed save keeps
 * the screen open with the boxes as ticked.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;

import ui.BaseActivity;

/**
 * Lists the subscription groups of the company in contacto (loaded by the caller into
 * listaGrupos), one checkbox each, ticked when integrante. Guardar sends the ticked ids to
 * subscribe and the others to unsubscribe through guardarSuscripciones, then finishes.
 */
public class SuscripcionEmpresa extends BaseActivity {
    /**
     * A null contacto just leaves the layout's default title.
     */
    public static ContactoModel contacto;
    public static ArrayList<GrupoMultidifusionModel> listaGrupos;

    /**
     * Parallel to listaGrupos; guardar and the save callback index both with the same i, so the
     * group list must keep its size and order while this screen is open.
     */
    private final ArrayList<CheckBox> _checks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suscripcion_empresa);
        // Set first so that any exit other than a successful save reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        if (contacto != null) setTitle(contacto.nombre);
        // A null list becomes empty: no boxes are shown and Guardar sends two empty lists.
        if (listaGrupos == null) listaGrupos = new ArrayList<>();

        LinearLayout grupos = findViewById(R.id.suscripcionGrupos);
        for (GrupoMultidifusionModel grupo : listaGrupos) {
            CheckBox check = new CheckBox(this);
            check.setText(grupo.nombre);
            check.setChecked(grupo.integrante);
            grupos.addView(check);
            _checks.add(check);
        }

        Button guardar = findViewById(R.id.suscripcionGuardar);
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });
    }

    private void guardar() {
        ArrayList<String> suscribir = new ArrayList<>();
        ArrayList<String> desuscribir = new ArrayList<>();
        for (int i = 0; i < listaGrupos.size(); i++) {
            // Each group lands in exactly one list, with its id turned into a string; groups 7
            // ticked and 9 unticked give suscribir ["7"] and desuscribir ["9"].
            if (_checks.get(i).isChecked()) suscribir.add("" + listaGrupos.get(i).id);
            else desuscribir.add("" + listaGrupos.get(i).id);
        }

        // The progress shown here is cancelled on the UI thread in both outcomes of the callback.
        Services.Utilidades().showProgress(this);
        Services.contactos().guardarSuscripciones(suscribir, desuscribir, new IAction<Boolean>() {
            @Override
            public void Do(final Boolean correcto) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Services.Utilidades().cancelProgress();
                        if (correcto) {
                            // The local flags change only after the server confirms, so the
                            // caller's list then reflects the saved membership.
                            for (int i = 0; i < listaGrupos.size(); i++) listaGrupos.get(i).integrante = _checks.get(i).isChecked();
                            Toast.makeText(getBaseContext(), R.string.suscripcionGuardada, Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.errorAlGuardarSuscripciones, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}

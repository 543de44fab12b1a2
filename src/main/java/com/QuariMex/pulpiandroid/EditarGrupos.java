package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;

/**
 * Creates a group (editar false, tipoGrupo 1 broadcast or 2 chat) or edits the one in grupo.
 * Tapping the member count opens the ContactosActivity picker, which hands the selection back
 * through hashSeleccion. Saving goes through actualizarGrupoAsync and finishes with the group id
 * as result code (request code 1 in the callers).
 */
public class EditarGrupos extends AppCompatActivity {
    public static boolean editar;
    public static ContactoModel grupo;
    public static int tipoGrupo;
    public static SparseArray<ContactoModel> hashSeleccion;

    private EditText _nombre;
    private TextView _integrantes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editar_grupos);
        setResult(Activity.RESULT_CANCELED);

        _nombre = findViewById(R.id.grupoNombre);
        _integrantes = findViewById(R.id.grupoIntegrantes);
        Button guardar = findViewById(R.id.grupoGuardar);

        if (hashSeleccion == null) {
            hashSeleccion = new SparseArray<>();
            if (editar && grupo != null && grupo.integrantes != null) {
                for (ContactoModel integrante : grupo.integrantes) hashSeleccion.put(integrante.id, integrante);
            }
        }
        if (editar && grupo != null) _nombre.setText(grupo.nombre);
        mostrarIntegrantes();

        _integrantes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactosActivity.hashYaSeleccionados = hashSeleccion;
                Intent intent = new Intent(EditarGrupos.this, ContactosActivity.class);
                intent.putExtra("elegirVarios", true);
                startActivityForResult(intent, 1);
            }
        });

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mostrarIntegrantes();
    }

    private void mostrarIntegrantes() {
        _integrantes.setText(getString(R.string.grupoIntegrantes, hashSeleccion.size()));
    }

    private void guardar() {
        String nombre = _nombre.getText().toString().trim();
        if (nombre.length() == 0) {
            Toast.makeText(this, R.string.textoErrorFaltaNombre, Toast.LENGTH_LONG).show();
            return;
        }

        ContactoModel g = grupo;
        if (!editar || g == null) {
            g = new ContactoModel();
            g.tipoGrupo = tipoGrupo;
            g.propietarioGrupo = true;
        }
        g.nombre = nombre;
        g.integrantes = new ArrayList<>();
        for (int i = 0; i < hashSeleccion.size(); i++) g.integrantes.add(hashSeleccion.valueAt(i));

        Services.Utilidades().showProgress(this);
        Services.contactos().actualizarGrupoAsync(g, new IActionEx<ContactoModel>() {
            @Override
            public void Do(final ContactoModel guardado) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Services.Utilidades().cancelProgress();
                        Toast.makeText(getBaseContext(), R.string.exitoAlCrearGrupo, Toast.LENGTH_SHORT).show();
                        setResult(guardado.id);
                        finish();
                    }
                });
            }

            @Override
            public void Error(Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Services.Utilidades().cancelProgress();
                        Toast.makeText(getBaseContext(), R.string.errorAlCrearGrupo, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}

package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Creates a group (editar false, tipoGrupo 1 broadcast or 2 chat) or edits the one in grupo.
 * Tapping the member count opens the ContactosActivity picker, which hands the selection back
 * through hashSeleccion. Saving (GrupoSaveClickListener) goes through actualizarGrupoAsync and
 * finishes with the group id as result code (request code 1 in the callers).
 */
public class EditarGrupos extends BaseActivity {
    public static boolean editar;
    public static ContactoModel grupo;
    public static int tipoGrupo;
    public static SparseArray<ContactoModel> hashSeleccion;
    // Set by the conversation screen when it opens this one for its own group: saving then goes
    // back to it instead of opening the group's chat.
    public static boolean desdeChat;

    EditText _nombre;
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

        guardar.setOnClickListener(new GrupoSaveClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mostrarIntegrantes();
    }

    private void mostrarIntegrantes() {
        _integrantes.setText(getString(R.string.grupoIntegrantes, hashSeleccion.size()));
    }

    /** Hides the soft keyboard of the view that has the focus, if any. */
    static void ocultarTeclado(Activity activity) {
        View foco = activity.getCurrentFocus();
        if (foco != null) ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(foco.getWindowToken(), 0);
    }
}

package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ImageService;
import com.QuariMex.tokapp.R;

import java.io.File;

import ui.BaseActivity;

/**
 * Creates a group (editar false, tipoGrupo 1 broadcast or 2 chat) or edits the one in grupo.
 * Tapping the member count opens the ContactosActivity picker, which hands the selection back
 * through hashSeleccion. Tapping the photo picks an image: a new group's is uploaded once it is
 * saved, an existing group's at once. Saving (GrupoSaveClickListener) goes through
 * actualizarGrupoAsync and finishes with the group id as result code (request code 1 in the callers).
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
    private ImageView _foto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editar_grupos);
        setResult(Activity.RESULT_CANCELED);

        _nombre = findViewById(R.id.grupoNombre);
        _integrantes = findViewById(R.id.grupoIntegrantes);
        _foto = findViewById(R.id.grupoFoto);
        Button guardar = findViewById(R.id.grupoGuardar);

        if (!editar) grupo = new ContactoModel();
        if (grupo.foto != null && new File(grupo.foto).exists()) ImageService.presentarFotoContacto(grupo.foto, _foto);
        _foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
            }
        });

        if (hashSeleccion == null) {
            hashSeleccion = new SparseArray<>();
            if (editar && grupo.integrantes != null) {
                for (ContactoModel integrante : grupo.integrantes) hashSeleccion.put(integrante.id, integrante);
            }
        }
        if (editar) _nombre.setText(grupo.nombre);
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
        if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                grupo.foto = PhoneServices.ExternalStorage().guardarImagenTemporal(getContentResolver().openInputStream(data.getData()), "grupo" + System.currentTimeMillis());
                ImageService.presentarFotoContacto(grupo.foto, _foto);
                if (grupo.id != 0) Services.contactos().asignarFotoAsync(grupo.id, grupo.foto, null);
            } catch (Exception e) {
                Services.logger().registrarExcepcion(e);
            }
        }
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

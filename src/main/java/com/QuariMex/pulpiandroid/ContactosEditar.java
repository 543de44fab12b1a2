package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Renames the contact handed in through the static contacto and saves it locally. Finishes with
 * the contact id as result code (request code 1 in the caller); Back leaves RESULT_CANCELED.
 */
public class ContactosEditar extends BaseActivity {
    public static ContactoModel contacto;
    EditText nombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menuEditar);
        setResult(Activity.RESULT_CANCELED);
        if (contacto == null) {
            finish();
            return;
        }

        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        nombre = new EditText(this);
        nombre.setHint(R.string.contactosEditarNombre);
        nombre.setText(contacto.nombre);
        lay.addView(nombre);
        Button guardar = new Button(this);
        guardar.setText(R.string.contactosEditarGuardar);
        guardar.setOnClickListener(new ContactSaveClickListener(this));
        lay.addView(guardar);
        setContentView(lay);
    }
}

/*
 * Builds a name, phone and e-mail search form in code and sends the trimmed values to
 * Services.contactos().nuevoContacto on a background thread while a progress dialog is shown. The
 * outcome is handled back on the UI thread. Any error closes the progress dialog, shows an error
 * dialog and keeps the screen open for another try; the cases are no match, no data, a bad phone,
 * a bad mail, or any other exception, which is also logged. A match is published through the
 * static NuevoContacto before the screen finishes, so the caller can read it when it handles the
 * result.
 */
package com.QuariMex.pulpiandroid;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.QuariMex.Layers.DominioLayer.Exception.NuevoContactoSinDatosException;
import com.QuariMex.Layers.DominioLayer.Exception.NumeroTelefonoIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Adds a contact found on the server by user name, phone or e-mail. On success the contact is left
 * in NuevoContacto and the screen finishes with result 1; the caller starts it for result with
 * request code 0 and stores it locally.
 */
public class ContactosNuevo extends BaseActivity {
    /**
     * Static so the caller can read it after this screen is gone; it is written only on success,
     * so a failed or abandoned search leaves whatever value it held before.
     */
    public static ContactoModel NuevoContacto;

    private EditText _nombre;
    private EditText _telefono;
    private EditText _mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menuNuevoContacto);

        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        // Views are stacked in call order: name, phone, e-mail, then the search button.
        _nombre = campo(lay, R.string.contactosNuevoNombre, InputType.TYPE_CLASS_TEXT);
        _telefono = campo(lay, R.string.contactosNuevoTelefono, InputType.TYPE_CLASS_PHONE);
        _mail = campo(lay, R.string.contactosNuevoMail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button agregar = new Button(this);
        agregar.setText(R.string.contactosNuevoBuscar);
        agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agregar();
            }
        });
        lay.addView(agregar);
        setContentView(lay);
    }

    /**
     * Creates an input with the given hint and input type, appends it to lay and returns it so
     * agregar can read it later.
     */
    private EditText campo(LinearLayout lay, int hint, int tipo) {
        EditText campo = new EditText(this);
        campo.setHint(hint);
        campo.setInputType(tipo);
        lay.addView(campo);
        return campo;
    }

    private void agregar() {
        // Trimming turns whitespace-only input into an empty string before it reaches the service.
        final String nombre = _nombre.getText().toString().trim();
        final String telefono = _telefono.getText().toString().trim();
        final String mail = _mail.getText().toString().trim();
        // Created and shown on the UI thread before the worker starts; both outcome branches below
        // cancel it first.
        final android.app.ProgressDialog progreso = ApplicationService.createProgressDialog(this);
        progreso.show();

        // The server search runs off the UI thread; the outcome is shown back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                ContactoModel encontrado = null;
                try {
                    encontrado = Services.contactos().nuevoContacto(nombre, telefono, mail);
                    // A result without an id (null or id 0) counts as not found even though no
                    // exception was thrown.
                    if (encontrado == null || encontrado.id == 0) error = getString(R.string.contactosNuevoNoEncontrado);
                } catch (NuevoContactoSinDatosException ex) {
                    error = getString(R.string.contactosNuevoSinDatos);
                } catch (NumeroTelefonoIncorrectoException ex) {
                    error = getString(R.string.contactosNuevoTelefonoIncorrecto);
                } catch (RegistroMailIncorrectoException ex) {
                    error = getString(R.string.contactosNuevoMailIncorrecto);
                } catch (Exception ex) {
                    Services.logger().registrarExcepcion(ex);
                    error = ApplicationService.getErrorMessage(ex);
                }

                // error and encontrado are reassigned, so final copies are needed for the inner
                // Runnable to capture them.
                final String mensaje = error;
                final ContactoModel contacto = encontrado;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationService.cancelDialog(progreso);
                        if (mensaje != null) {
                            ApplicationService.showErrorDialog(ContactosNuevo.this, mensaje);
                        } else {
                            // Set before setResult and finish so the value is in place when the
                            // caller handles result 1.
                            NuevoContacto = contacto;
                            setResult(1);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}

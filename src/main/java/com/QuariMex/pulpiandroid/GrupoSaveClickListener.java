/*
 * Saves the group being edited on the EditarGrupos screen, whose group, selection and mode live in
 * static fields of that class. After hiding the keyboard, it rejects an empty name. Then, only
 * when a network is active, it fills in the name and members, sends the group through the contacts
 * service and shows a progress indicator. The success callback closes the screen with the saved
 * group's id as result. Unless editing started from a chat, it also opens the chat for that group.
 * If a new group has a photo, the photo is uploaded. The failure callback shows an error toast.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokappschool.R;

import java.util.ArrayList;

public final class GrupoSaveClickListener implements View.OnClickListener {
    public final EditarGrupos screen;

    public GrupoSaveClickListener(EditarGrupos screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        EditarGrupos.ocultarTeclado(screen);
        if (screen._nombre.getText().toString().length() == 0) {
            // An empty name stops the save before any network check or server call.
            Toast.makeText(screen.getBaseContext(), R.string.textoErrorFaltaNombre, Toast.LENGTH_LONG).show();
        } else {
            if (((ConnectivityManager)screen.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
                if (!EditarGrupos.editar) {
                    // Ownership and type are set only when creating, so editing an existing group
                    // keeps its stored values.
                    EditarGrupos.grupo.propietarioGrupo = true;
                    // Any tipoGrupo other than 1 is saved as 2.
                    EditarGrupos.grupo.tipoGrupo = EditarGrupos.tipoGrupo == 1 ? 1 : 2;
                }

                EditarGrupos.grupo.nombre = screen._nombre.getText().toString();
                ArrayList<ContactoModel> integrantes = new ArrayList<>();
                // Only the selected contacts (valueAt) are copied, not their keys, in the index
                // order of hashSeleccion.
                for (int i = 0; i < EditarGrupos.hashSeleccion.size(); i++) integrantes.add(EditarGrupos.hashSeleccion.valueAt(i));
                EditarGrupos.grupo.integrantes = integrantes;
                // Whether the group is new and its photo path are read before the asynchronous
                // call, so the callback uses the values as they were at save time.
                final boolean isNew = EditarGrupos.grupo.id == 0;
                final String imagePath = EditarGrupos.grupo.foto;
                Services.contactos().actualizarGrupoAsync(EditarGrupos.grupo, new IActionEx<ContactoModel>() {
                    @Override
                    public void Do(final ContactoModel savedGroup) {
                        screen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server's copy carries the id a new group was given.
                                Services.Utilidades().cancelProgress();
                                Toast.makeText(screen.getBaseContext(), R.string.exitoAlCrearGrupo, Toast.LENGTH_SHORT).show();
                                // The group id is returned as the result code to the activity that
                                // opened the editor.
                                screen.setResult(savedGroup.id);
                                screen.finish();
                                // Opening the chat here clears MensajesEtiquetados.taggedMode and
                                // makes the saved group the selected one first.
                                if (!EditarGrupos.desdeChat) {
                                    Chat.selectedGroup = savedGroup;
                                    Intent intent = new Intent();
                                    MensajesEtiquetados.taggedMode = false;
                                    intent.setClass(screen, Chat.class);
                                    screen.startActivity(intent);
                                }

                                // A new group's photo can only be attached once the server has
                                // assigned an id, so it goes out as a second request with no
                                // callback.
                                if (imagePath != null && isNew) {
                                    Services.contactos().asignarFotoAsync(savedGroup.id, imagePath, null);
                                }
                            }
                        });
                    }

                    @Override
                    public void Error(Exception e) {
                        screen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Services.Utilidades().cancelProgress();
                                Toast.makeText(screen.getBaseContext(), R.string.errorAlCrearGrupo, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // Progress is shown after the request is started; both callbacks cancel it on the
                // UI thread.
                Services.Utilidades().showProgress(screen);
            } else {
                // With no active network, nothing is sent and the user is told the changes were
                // not saved.
                Toast.makeText(screen, screen.getString(R.string.cambiosNoGuardados), Toast.LENGTH_SHORT).show();
            }
        }

    }
}

/*
 * Shows the user's contacts in one list with three views: chats ordered by last message, contacts
 * sorted by name, and subscriptions loaded from the company contacts. The same screen also works
 * as a picker. The extras "elegir" and "elegirConGrupos" return one chosen id and group type
 * through setResult. "elegirVarios" shows checkboxes and hands the selection to EditarGrupos
 * through a static field. Data comes from Services.contactos() into refrescarLista, which fills
 * ContactosArrayAdapter, and setViewFields binds each row. Between onResume and onPause a change
 * delegate is registered and a Sincronizador with 30-second intervals runs.
 */
package com.QuariMex.pulpiandroid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GrupoMultidifusionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Model.EmotiTextView;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.ImageService;
import com.QuariMex.Layers.FisicoLayer.WebService.Implementacion.ChatSincronizador;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.tokapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import ui.BaseActivity;

public class ContactosActivity extends BaseActivity {
    // Side menu of the main screen, closed by screens opened from it; null while it has none.
    public static androidx.drawerlayout.widget.DrawerLayout drawerLayout;

    /**
     * Set by the caller before starting this screen. onCreate copies it into
     * _contactosSeleccionados and sets it back to null, so a later launch does not reuse it. Its
     * contacts are shown checked in multi-pick mode.
     */
    public static ArrayList<ContactoModel> contactosSelecionados;
    /**
     * Set by the caller before starting this screen to carry an existing selection. onCreate uses
     * this same map object as _hashSeleccionados and then clears the static, so checks and
     * unchecks change the caller's map.
     */
    public static SparseArray<ContactoModel> hashYaSeleccionados;

    /**
     * Callback handed to the contact sync. Only the null call, which marks the end of a sync, has
     * any effect: it refreshes the list and shows a toast.
     */
    private IAction<ContactoModel> _actualizarContacto;
    private ContactosArrayAdapter _adapter;
    Button _agregarContactos;
    private Button _buscarSuscripcines;
    private TextView _cerrarBuscar;
    Button _chats;
    Button _contactos;
    /**
     * Forwards a non-null contact to _actualizarContacto. On null it starts a full contact sync
     * that reports to _actualizarContacto.
     */
    private IAction<ContactoModel> _descubrirContactos;
    /**
     * Contact picked for removal. It is held while ContactosEliminar is open under request code 2,
     * and onActivityResult acts on it and then sets it back to null.
     */
    private ContactoModel _eliminar;
    Button _empresas;
    /**
     * Multi-pick selection keyed by contact id. The checkbox listener in setViewFields keeps it at
     * no more than _MAX_INTEGRANTES entries.
     */
    SparseArray<ContactoModel> _hashSeleccionados;
    private LinearLayout _lay;
    private ListView _lista;
    private Sincronizador _sincronizador;
    /**
     * These values are used as the order of context menu items, not as their ids. The item id
     * carries the contact id, and onContextItemSelected switches on getOrder().
     */
    private final int MNU_NUEVO       = Menu.NONE;
    private final int MNU_EDITAR      = Menu.NONE + 1;
    private final int MNU_ELIMINAR    = Menu.NONE + 2;
    private final int MNU_DESCUBRIR   = Menu.NONE + 3;
    private final int MNU_SINCRONIZAR = Menu.NONE + 4;
    private final int MNU_BORRAR_HISTORIAL = Menu.NONE + 5;
    private final int MNU_GRUPO_CHAT = Menu.NONE + 6;
    private final int MNU_GRUPO_DIFUSION = Menu.NONE + 7;
    private final int MNU_BLOQUEAR    = Menu.NONE + 8;
    /**
     * Chooses which list refrescarLista loads and how rows are drawn, for example the preview and
     * badge appear only in VISTA_CHATS.
     */
    private final int VISTA_CHATS = 0;
    private final int VISTA_CONTACTOS = 1;
    private final int VISTA_EMPRESAS = 2;
    int _tipoVista = VISTA_CONTACTOS;
    /**
     * These three flags are set from intent extras in onCreate and stay fixed for the life of the
     * screen.
     */
    private boolean _elegir = false;
    private boolean _elegirVarios = false;
    private boolean _elegirConGrupos = false;
    /**
     * The add button label writes the limit as the literal "/500", so changing this value also
     * needs those label strings changed.
     */
    final int _MAX_INTEGRANTES = 500;
    /**
     * Contacts to show as already checked. estaEnLaLista removes each one once its row has been
     * bound.
     */
    private ArrayList<ContactoModel> _contactosSeleccionados = null;
    /**
     * 30 dp converted to pixels in onCreate. dameImagen uses it as the bounds of the tab icons, so
     * it must be set before any tab is clicked.
     */
    private int _pixels = 0;
    // Tabs of the main screen (see ChatTabClickListener, ContactsTabClickListener).
    FirebaseAnalytics analytics;
    androidx.appcompat.app.ActionBar actionBar;
    View contentView;
    com.google.android.material.floatingactionbutton.FloatingActionButton actionButton;
    /**
     * Kept by onCreateOptionsMenu. The subscriptions tab handler reads it to hide the search item.
     */
    Menu menu;
    View subscriptionsList;
    TextView subscriptionsEmpty;

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactos_activity);

        // Shows the platform action bar with the up arrow when one exists. Titles go through the
        // support action bar fetched below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        _cerrarBuscar = findViewById(R.id.contactosCerrarBuscar);
        _lista = findViewById(R.id.contactosLista);
        _agregarContactos = findViewById(R.id.botonAgregar);
        _buscarSuscripcines = findViewById(R.id.botonBuscarSuscripciones);
        analytics = FirebaseAnalytics.getInstance(this);
        actionBar = getSupportActionBar();
        contentView = _lista;
        _lay = findViewById(R.id.layPestanas);
        _chats = findViewById(R.id.pestanaChats);
        _chats.setOnClickListener(new ChatTabClickListener(this));
        _contactos = findViewById(R.id.pestanaContactos);
        _contactos.setOnClickListener(new ContactsTabClickListener(this));
        _empresas = findViewById(R.id.pestanaSuscripciones);
        // Switches to subscriptions: swaps the tab icons, loads company contacts, and hides the
        // floating button and search. It reads the adapter count only after refrescarLista, so the
        // empty-state text reflects the new list.
        _empresas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("toolb_subscriptions", null);
                actionBar.setTitle(R.string.title_activity_suscripciones);
                _chats.setCompoundDrawables(null, dameImagen(R.drawable.chatoff), null, null);
                _contactos.setCompoundDrawables(null, dameImagen(R.drawable.contactosoff), null, null);
                _empresas.setCompoundDrawables(null, dameImagen(R.drawable.ic_suscripciones_on), null, null);
                _tipoVista = VISTA_EMPRESAS;
                refrescarLista();
                actionButton.hide();
                menu.findItem(R.id.menu_action_search).setVisible(false);
                subscriptionsList.setVisibility(View.VISIBLE);
                subscriptionsEmpty.setVisibility(_adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        subscriptionsList = findViewById(R.id.laySuscripciones);
        subscriptionsEmpty = findViewById(R.id.textoSinSuscripciones);
        // New group chat or broadcast list, as on the older chats screen.
        actionButton = findViewById(R.id.botonNuevoGrupo);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first item (which == 0) opens a new group chat as tipoGrupo 2, and the
                // second opens a broadcast list as tipoGrupo 1. The EditarGrupos statics are reset
                // first, so a group or selection from an earlier edit is not carried over.
                new androidx.appcompat.app.AlertDialog.Builder(ContactosActivity.this)
                        .setItems(new CharSequence[]{getString(R.string.textoNuevoGrupoChat), getString(R.string.textoNuevoGrupoDifusion)}, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                EditarGrupos.editar = false;
                                EditarGrupos.grupo = null;
                                EditarGrupos.hashSeleccion = null;
                                EditarGrupos.tipoGrupo = which == 0 ? 2 : 1;
                                startActivity(new Intent(ContactosActivity.this, EditarGrupos.class));
                            }
                        }).show();
            }
        });

        // Created without a conversation. It only starts in onResume and is stopped on pause and
        // before leaving for a chat.
        _sincronizador = new Sincronizador(null);
        _pixels = getPixels(30);


        // Reuses the caller's selection map when one was handed in, otherwise starts empty. The
        // static is then cleared so a later launch starts fresh.
        if (hashYaSeleccionados == null) _hashSeleccionados = new SparseArray<>(); else _hashSeleccionados = hashYaSeleccionados;
        hashYaSeleccionados = null;

        _elegir = getIntent().hasExtra("elegir");
        _elegirVarios = getIntent().hasExtra("elegirVarios");
        _elegirConGrupos = getIntent().hasExtra("elegirConGrupos");
        _contactosSeleccionados = contactosSelecionados;
        contactosSelecionados = null;

        // In pick modes seleccionaVista loads the list, and so creates the adapter, before the
        // click handling is set up. In the normal mode the adapter is first created by
        // refrescarLista in onStart.
        preparaEdicion();
        seleccionaVista();
        inicializaDelegados();
        preparaTouch();
    }

    /**
     * Sets how taps behave. In multi-pick mode a tap toggles the row's checkbox and the add button
     * returns the selection. In the other modes a tap opens or returns the contact through
     * mostrarChat.
     */
    private void preparaTouch() {
        if (_elegirVarios) {
            // INVISIBLE hides the tabs but keeps their space in the layout, unlike the GONE used
            // for single picks.
            if (_lay != null) _lay.setVisibility(View.INVISIBLE);
            _agregarContactos.setVisibility(View.VISIBLE);
            // Shows the current count, for example "(3/500)" when three contacts were handed in
            // through hashYaSeleccionados.
            if (_hashSeleccionados != null) _agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/500)");
            _agregarContactos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection travels back through the EditarGrupos static and not through
                    // the intent, which is returned empty with RESULT_OK.
                    EditarGrupos.hashSeleccion = _hashSeleccionados;
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            _lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    CheckBox check = (CheckBox) v.findViewById(R.id.cbContacto);
                    // Toggling fires the OnCheckedChangeListener set in setViewFields, which
                    // updates _hashSeleccionados and the count on the button.
                    check.setChecked(!check.isChecked());
                }
            });

        } else {
            if ((_elegir || _elegirConGrupos) && _lay != null) _lay.setVisibility(View.GONE);

            _lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            _lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // The sync is stopped before the chat or subscription screen opens. onResume
                    // starts it again when this screen returns.
                    _sincronizador.parar();
                    ContactoModel seleccionado = _adapter.getItem(position);
                    mostrarChat(seleccionado);
                }
            });
        }
    }

    /**
     * In pick modes it returns the contact's id and tipoGrupo and finishes. Otherwise it opens the
     * subscription screen or the chat, passing the contact through a static field on the target
     * screen.
     */
    private void mostrarChat(ContactoModel seleccionado) {
        if (_elegir || _elegirConGrupos) {
            Intent intent = new Intent();
            intent.putExtra("idContacto", seleccionado.id);
            intent.putExtra("tipoGrupo", seleccionado.tipoGrupo);
            setResult(Activity.RESULT_OK, intent);
            finish();

        } else {
            if (_tipoVista == VISTA_EMPRESAS) {
                SuscripcionEmpresa.contacto = seleccionado;
                final ProgressDialog progreso = ApplicationService.createProgressDialog(this);
                progreso.show();
                // The progress dialog stays up until the contact's groups arrive. The callback
                // then stores them in a SuscripcionEmpresa static before starting that screen.
                Services.contactos().getGruposContactoAsync(seleccionado.id, new IAction<ArrayList<GrupoMultidifusionModel>>() {
                    @Override
                    public void Do(ArrayList<GrupoMultidifusionModel> listaGrupos) {
                        SuscripcionEmpresa.listaGrupos = listaGrupos;
                        Intent intent = new Intent(ContactosActivity.this, SuscripcionEmpresa.class);
                        startActivity(intent);
                        ApplicationService.cancelDialog(progreso);
                    }
                });
            } else {
                Chat.contacto = seleccionado;
                Intent intent = new Intent();
                intent.setClass(this, Chat.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the two callbacks used by contact sync. A non-null contact passed to
     * _actualizarContacto is ignored.
     */
    private void inicializaDelegados() {
        _actualizarContacto = new IAction<ContactoModel>() {
            public void Do(ContactoModel contacto) {
                // The end of a sync arrives on the sync's own thread.
                if (contacto == null) runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refrescarLista();
                        Toast toast = Toast.makeText(ContactosActivity.this, getString(R.string.contactosSincronizacionFin), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
        };
        _descubrirContactos = new IAction<ContactoModel>() {
            public void Do(ContactoModel contacto) {
                if (contacto != null) {
                    _actualizarContacto.Do(contacto);
                } else {
                    Services.contactos().sincronizarContactos(_actualizarContacto);
                }
            }
        };
    }

    private void preparaEdicion() {
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(_lista);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(getString(R.string.tituloEditar));
        ContactoModel contacto = (ContactoModel)_lista.getItemAtPosition(info.position);

        menu.add(Menu.NONE, contacto.id, MNU_EDITAR, getString(R.string.menuEditar));
        menu.add(Menu.NONE, contacto.id, MNU_BLOQUEAR, getString(contacto.bloqueado ? R.string.textoDesbloquear : R.string.textoBloquear));
        if ((_tipoVista == VISTA_CONTACTOS) || (_tipoVista == VISTA_EMPRESAS)) {
            menu.add(Menu.NONE, ((ContactoModel)_lista.getItemAtPosition(info.position)).id, MNU_ELIMINAR, getString(R.string.menuEliminarContacto));
        }

        menu.add(Menu.NONE, ((ContactoModel)_lista.getItemAtPosition(info.position)).id, MNU_BORRAR_HISTORIAL, getString(R.string.menuEliminarHistorial));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContactoModel contacto;
        // Ids go through getContacto, so for history the action is skipped when the id is no
        // longer in the adapter. After clearing history the method falls through and returns
        // false.
        switch (item.getOrder()) {
            case MNU_EDITAR:
                Editar(item.getItemId());
                return true;

            case MNU_ELIMINAR:
                Eliminar(item.getItemId());
                return true;

            case MNU_BORRAR_HISTORIAL:
                contacto = getContacto(item.getItemId());
                if (contacto != null) BorrarHistorial(contacto.id, contacto.tipoGrupo);
                break;

            case MNU_BLOQUEAR:
                bloquearDesbloquear(item.getItemId());
                return true;
        }

        return false;
    }

    /**
     * Flips the blocked state on a new thread. The Boolean result is not read: the list is
     * refreshed on the UI thread whenever the callback runs. Exceptions thrown while making the
     * call are logged.
     */
    private void bloquearDesbloquear(int idContacto) {
        final ContactoModel contacto = getContacto(idContacto);
        Runnable hilo = new Runnable() {
            @Override
            public void run() {
                try {
                    Services.contactos().bloquearContacto(contacto.id, !contacto.bloqueado, new IAction<Boolean>() {
                        @Override
                        public void Do(Boolean result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refrescarLista();
                                }
                            });
                        }
                    });
                } catch (Exception ex) {
                    Services.logger().registrarExcepcion(ex);
                }
            }
        };

        new Thread(hilo).start();
    }

    /**
     * Runs the deletion on the calling thread, then refreshes so chat previews reflect the cleared
     * history.
     */
    private void BorrarHistorial(int idContacto, int tipoGrupo) {
        Services.chat().eliminarHistorialContacto(idContacto, tipoGrupo);
        refrescarLista();
    }

    /**
     * Picks the editor by tipoGrupo: 0 opens ContactosEditar, and 1 and 2 open EditarGrupos in
     * edit mode with that type. Any other value opens nothing. All three use request code 1, which
     * onActivityResult handles.
     */
    private void Editar(int idContacto) {
        ContactoModel contacto = getContacto(idContacto);
        if (contacto != null) {
            switch (contacto.tipoGrupo) {
                case 0:
                    ContactosEditar.contacto = contacto;
                    if (ContactosEditar.contacto != null) {
                        Intent intent = new Intent();
                        intent.setClass(this, ContactosEditar.class);
                        startActivityForResult(intent, 1);
                    }
                    break;

                case 1:
                    EditarGrupos.editar = true;
                    EditarGrupos.grupo = contacto;
                    EditarGrupos.tipoGrupo = 1;
                    if (EditarGrupos.grupo != null) {
                        Intent intent = new Intent();
                        intent.setClass(this, EditarGrupos.class);
                        startActivityForResult(intent, 1);
                    }
                    break;

                case 2:
                    EditarGrupos.editar = true;
                    EditarGrupos.grupo = contacto;
                    EditarGrupos.tipoGrupo = 2;
                    if (EditarGrupos.grupo != null) {
                        Intent intent = new Intent();
                        intent.setClass(this, EditarGrupos.class);
                        startActivityForResult(intent, 1);
                    }
                    break;
            }
        }
    }

    /**
     * Only opens the confirmation screen under request code 2. The contact is removed in
     * onActivityResult once that screen returns result code 1.
     */
    private void Eliminar(int idContacto) {
        _eliminar = getContacto(idContacto);
        if (_eliminar != null) {
            Intent intent = new Intent();
            intent.setClass(this, ContactosEliminar.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Linear search over the adapter's current list that returns the first contact with the id, or
     * null. The adapter must already exist.
     */
    private ContactoModel getContacto(int id) {
        ArrayList<ContactoModel> listaContactos = _adapter.getLista();
        for (ContactoModel contacto : listaContactos) {
            if (contacto.id == id) {
                return contacto;
            }
        }

        return null;
    }

    /**
     * Pick modes always start on the contacts view with the sync stopped, and the list is loaded
     * right away.
     */
    private void seleccionaVista() {
        if (_elegir || _elegirVarios || _elegirConGrupos) {
            _tipoVista = VISTA_CONTACTOS;
            _sincronizador.parar();
            refrescarLista();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears every notification posted by the app whenever this screen becomes visible, then
        // reloads the list so changes made on other screens appear.
        NotificationManager notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        refrescarLista();
        mostrarValorarSiProcede();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and cleared in onPause. Change notifications arrive only
        // while the screen is in front.
        Services.contactos().setDelegadoCambiosEnContactos(new DelegadoCambiosEnContactos());
        // Starts each time the screen returns to the front. onPause stops it.
        _sincronizador.iniciar();
    }

    /**
     * Does nothing once the app is rated. Otherwise each onStart decrements the counter until the
     * preferences report it reached, and from then on every onStart shows the rating dialog.
     */
    private void mostrarValorarSiProcede() {
        if (!Services.preferences().getValorarValorado()) {
            if (Services.preferences().getValorarContadorAlcanzado()) {
                ApplicationService.showRatingDialog(this);
            } else {
                Services.preferences().disminuirValorarContador();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume, so no change notification or sync runs while another screen is in
        // front.
        Services.contactos().setDelegadoCambiosEnContactos(null);
        _sincronizador.parar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Loads the list for _tipoVista. On the first call it creates the adapter. Later calls refill
     * it in place and scroll to the top only when the first row's id changed. The subscriptions
     * view sets no title and is not sorted here.
     */
    void refrescarLista() {
        ArrayList<ContactoModel> listaContactos = null;
        boolean irAlPrincipio = true;

        switch (_tipoVista) {
            case VISTA_CHATS:
                setTitle(R.string.textBotonChat);
                listaContactos = Services.contactos().getContactosPorUltimoMensaje();
                break;

            case VISTA_CONTACTOS:
                setTitle(R.string.textoBotonContactos);
                // Single and multi pick load with false. The group pick and the normal view load
                // with true, and only the normal view may add company contacts.
                if (!_elegirVarios && !_elegir) {
                    if (_elegirConGrupos) {
                        listaContactos = Services.contactos().getContactosAlfabeticamente(true);
                    } else {
                        listaContactos = Services.contactos().getContactosAlfabeticamente(true);
                        if (ApplicationService.School()) {
                            listaContactos.addAll(Services.contactos().getContactosEmpresa());

                            // se excluyen de la lista los contactos con id 58136
                            ListIterator<ContactoModel> it = listaContactos.listIterator();
                            // Matches are collected first and removed after the loop, because
                            // removing through the list while its iterator walks it would throw
                            // ConcurrentModificationException.
                            ArrayList<ContactoModel> indices = new ArrayList<ContactoModel>();
                            while (it.hasNext()) {
                                ContactoModel contacto = it.next();
                                if (contacto.id == 58136) {
                                    indices.add(contacto);
                                }
                            }

                            for (int i = 0; i < indices.size(); i++) {
                                listaContactos.remove(indices.get(i));
                            }
                        }
                    }
                } else {
                    listaContactos = Services.contactos().getContactosAlfabeticamente(false);
                }

                class NombreComp implements Comparator<ContactoModel> {
                    @Override
                    public int compare(ContactoModel c1, ContactoModel c2) {
                        // Null contacts and contacts without a name sort before named ones, and
                        // two of them compare equal. For example (no name, "Ana") gives -1, and
                        // "ana" against "Bruno" compares ignoring case.
                        if (c1 == null || c1.nombre == null) { return (c2 == null || c2.nombre == null) ? 0 : -1; }
                        if (c2 == null || c2.nombre == null) { return 1; }

                        return c1.nombre.compareToIgnoreCase(c2.nombre);
                    }
                }

                Collections.sort(listaContactos, new NombreComp());
                break;

            case VISTA_EMPRESAS:
                listaContactos = Services.contactos().getContactosEmpresa();
                break;
        }

        if (_adapter == null) {
            // Only the first call builds the adapter, around the loaded list, with text filtering
            // on so the search box can filter rows.
            _lista.setScrollingCacheEnabled(false);
            _adapter = new ContactosArrayAdapter(getApplicationContext(), 0, listaContactos);
            _lista.setAdapter(_adapter);
            _lista.setTextFilterEnabled(true);

         }else{
            // When either list is empty the flag stays true and the list scrolls to the top. For
            // example, in chats a new message that moves contact 7 above contact 3 changes the
            // first id, so the list scrolls up.
            if (listaContactos.size() > 0 && _adapter.getCount() > 0) {
                irAlPrincipio = listaContactos.get(0).id != _adapter.getItem(0).id;
            }

            _adapter.clear();

            for (int i = 0; i < listaContactos.size(); i++) {
                _adapter.add(listaContactos.get(i));
            }

            _adapter.notifyDataSetChanged();
            _lista.invalidateViews();

            final boolean subirAlPrincipio = irAlPrincipio;
            // Posted so the scroll runs after the list has laid out the new rows.
            _lista.post(new Runnable() {
                @Override
                public void run() {
                    if (subirAlPrincipio) _lista.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is kept for the subscriptions tab, which hides its search item.
        getMenuInflater().inflate(R.menu.menu_contactos, menu);
        this.menu = menu;

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.menu_action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Every keystroke filters the list through buscarContactos. Submitting is consumed and
        // does nothing more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                buscarContactos(newText);
                return true;
            }
        });

        final MenuItem actionAddContact = menu.findItem(R.id.menu_action_add_contact);
        final MenuItem actionSync = menu.findItem(R.id.menu_action_synchronize);
        // The add and sync items are hidden while the search field has focus, leaving room for the
        // field.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    actionAddContact.setVisible(false);
                    actionSync.setVisible(false);
                } else {
                    actionAddContact.setVisible(true);
                    actionSync.setVisible(true);
                }
            }
        });

        // Keeps the search field expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up only finishes a screen whose parent is not below it, as when the login or the start
            // opened this one as the root of its task: the home menu is opened first then.
            if (isTaskRoot()) startActivity(NavUtils.getParentActivityIntent(this));
            // Goes up to the parent declared in the manifest and finishes this screen.
            NavUtils.navigateUpFromSameTask(this);
        } else if (id == R.id.menu_action_add_contact) {
            View view = findViewById(R.id.menu_action_add_contact);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "transition");
            // The new-contact screen is opened under request code 0 with a shared-element
            // transition from the toolbar item. onActivityResult reads its result code 1 and not
            // RESULT_OK.
            ActivityCompat.startActivityForResult(this, new Intent(this, ContactosNuevo.class), 0, options.toBundle());

        } else if (id == R.id.menu_action_synchronize) {
            // The end of this sync arrives through _actualizarContacto, which refreshes the list
            // and shows a toast.
            Services.contactos().sincronizarContactos(_actualizarContacto);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new contact whose id is already in the adapter is reported as existing and not added.
        // Otherwise it is added, saved locally and its chat opened at once.
        if (requestCode == 0 && resultCode == 1) {
            // The new contact is read from a ContactosNuevo static, not from the result intent.
            ContactoModel nuevo = ContactosNuevo.NuevoContacto;

            for (int i = 0; i < _adapter.getCount(); i++) {
                if (_adapter.getItem(i).id == nuevo.id) {
                    ApplicationService.showErrorDialog(ContactosActivity.this, getString(R.string.contactosNuevoYaExistente));
                    return;
                }
            }

            _adapter.add(nuevo);
            Services.contactos().guardarContacto(nuevo);

            // Stopped because mostrarChat leaves for the chat screen, as a tap on a row does.
            _sincronizador.parar();
            mostrarChat(nuevo);
        } else if (requestCode == 2 && resultCode == 1) {
            if (_eliminar != null) {
                if (_eliminar.tipoGrupo != 0) {
                    // Groups (tipoGrupo 1 or 2) are left asynchronously behind a progress
                    // indicator that the callback cancels. Plain contacts are deleted on this
                    // thread.
                    Services.contactos().abandonarGrupoAsync(_eliminar.id, _eliminar.tipoGrupo,
                            new IAction<Boolean>() {
                                // The answer arrives on the service's own thread.
                                @Override
                                public void Do(final Boolean abandonado) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (abandonado) {
                                                Services.Utilidades().cancelProgress();
                                                Toast.makeText(getBaseContext(), R.string.textoSaliendoDelGrupo,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Services.Utilidades().cancelProgress();
                                                Toast.makeText(getBaseContext(), R.string.errorAlSalirDelGrupo,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                    Services.Utilidades().showProgress(this);
                } else {
                    Services.contactos().eliminarContacto(_eliminar.id, _eliminar.tipoGrupo);
                }

                // The row is removed right away, whatever the outcome of leaving the group. It is
                // found by id, as onStart may have refilled the list with new objects.
                _adapter.remove(getContacto(_eliminar.id));
                _adapter.notifyDataSetChanged();
                _eliminar = null;
            }
        } else if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED &&  getContacto(resultCode) != null) {
            _lista.invalidateViews();
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter for the list. createHolder runs once per row view and setViewFields on every
     * bind. checkFilter decides which rows match the search text, and getLayout gives the row
     * layout.
     */
    class ContactosArrayAdapter extends SearchableArrayAdapter<ContactoModel> {
        final ContactosActivity contactos = ContactosActivity.this;

        public ContactosArrayAdapter(Context context, int textViewResourceId, ArrayList<ContactoModel> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Views of one row, kept with the row view so recycled rows skip findViewById. badgeView
         * is created lazily by the unread-count callback and then reused.
         */
        class Holder {
            public RelativeLayout lay;
            public ImageView foto;
            public TextView nombre;
            public TextView estado;
            public EmotiTextView ultimoMensaje;
            public TextView horaUltimoMensaje;
            public BadgeView badgeView;
            public TextView badge;
            public CheckBox check;
        }

        /**
         * The flavor flag picks the round or the square photo view and hides the other, so only
         * one photo shows per row.
         */
        protected Object createHolder(View row) {
            Holder _holder;

            _holder = new Holder();

             _holder.lay = (RelativeLayout) row.findViewById(R.id.layContactoFila);
            ImageView fotoRedonda = row.findViewById(R.id.contactoListaFotoRedonda);
            ImageView fotoCuadrada = row.findViewById(R.id.contactoListaFoto);
            fotoCuadrada.setVisibility(applicationFlavor.fotosRedondas ? RelativeLayout.INVISIBLE : RelativeLayout.VISIBLE);
            fotoRedonda.setVisibility(applicationFlavor.fotosRedondas ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
            _holder.foto = applicationFlavor.fotosRedondas ? fotoRedonda : fotoCuadrada;
            _holder.nombre = (TextView) row.findViewById(R.id.contactosListaNombre);
            _holder.estado = (TextView) row.findViewById(R.id.contactosListaEstado);
            _holder.ultimoMensaje = new EmotiTextView((TextView) row.findViewById(R.id.contactoUltimoMensaje));
            _holder.horaUltimoMensaje = (TextView) row.findViewById(R.id.contactoHoraUltimoMensaje);
            _holder.check = (CheckBox) row.findViewById(R.id.cbContacto);
            _holder.badge = (TextView)row.findViewById(R.id.contenedorBadge);

            return _holder;
        }

        /**
         * Binds one contact to a recycled row. Any state a branch sets, such as checks, visibility
         * or badges, must be reset for other rows too, because views are reused.
         */
        protected void setViewFields(Object holder, final ContactoModel data) {
            final Holder _holder = (Holder) holder;

            if (data.foto != null && !data.foto.equals("")) {
                File archivo = new File(data.foto);
                // When the photo path is set but the file is missing, the cached contacts are
                // cleared, a local contacts refresh is started and a default image is shown (the
                // group image when tipoGrupo > 0). This happens on each bind of such a row.
                if (!archivo.exists()) {
                    Services.contactos().setHashContactosNULL();
                    LocalStorageServices.contactos().actualizarContactosAsync(ContactosActivity.this, true);
                    _holder.foto.setImageDrawable(ApplicationService.GetDrawable(data.tipoGrupo > 0 ? R.drawable.foto_grupo : R.drawable.foto));
                } else {
                    ImageService.presentarFotoContacto(data.foto, _holder.foto);
                }
            } else {
                _holder.foto.setImageDrawable(ApplicationService.GetDrawable(data.tipoGrupo > 0 ? R.drawable.foto_grupo : R.drawable.foto));
            }

            // The tag is set before setChecked, so a listener left from an earlier bind of this
            // view acts on the row's current contact.
            _holder.check.setTag(data);
            if (_hashSeleccionados.get(data.id, null) != null) {
                _holder.check.setChecked(true);
            } else {
                _holder.check.setChecked(false);
            }

            CompoundButton.OnCheckedChangeListener _miListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContactoModel seleccionado = (ContactoModel) buttonView.getTag();

                    if (isChecked) {
                        // With 500 contacts selected, checking a new one unchecks it again, while
                        // a contact already in the map stays checked. Unchecking always removes
                        // the contact and updates the count.
                        if (_hashSeleccionados.size() < _MAX_INTEGRANTES) {
                            _hashSeleccionados.put(seleccionado.id, seleccionado);
                            _agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/500)");
                        } else {
                            if (_hashSeleccionados.get(seleccionado.id, null) == null) {
                                _holder.check.setChecked(false);
                            }
                        }
                    } else {
                            _hashSeleccionados.remove(seleccionado.id);
                            _agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/500)");
                    }
                }
            };

            if (_elegirVarios) {
                _holder.check.setVisibility(View.VISIBLE);
                _holder.check.setOnCheckedChangeListener(_miListener);

                // A preselected contact is checked on its first bind. That fires the listener,
                // which puts it into _hashSeleccionados, and estaEnLaLista drops it from the list,
                // so later binds rely on the map.
                if (_contactosSeleccionados != null) {
                    if (estaEnLaLista(data)) {
                        _holder.check.setChecked(true);
                    }
                }

                // Tapping anywhere on the row toggles the checkbox as well, not only the box
                // itself.
                _holder.lay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _holder.check.setChecked(!_holder.check.isChecked());
                    }
                });
            }
            _holder.nombre.setText(data.nombre);
            _holder.estado.setText(data.estado);
            // The last-message preview and time show only in the chats view, when the profile
            // enables previews and a message exists. Otherwise a blocked contact shows the blocked
            // text in red.
            if (Services.registro().getPerfil().vistaPreviaMensaje && data.ultimoMensaje != null && _tipoVista == VISTA_CHATS) {
                _holder.ultimoMensaje.setVisibility(View.VISIBLE);
                _holder.horaUltimoMensaje.setVisibility(View.VISIBLE);
                _holder.ultimoMensaje.setText(ApplicationService.stripHtml(data.ultimoMensaje));
                _holder.horaUltimoMensaje.setText(data.getHoraToString());
            } else {
                if (data.bloqueado) {
                    _holder.ultimoMensaje.setVisibility(View.VISIBLE);
                    _holder.ultimoMensaje.setTextColor(ContextCompat.getColor(ContactosActivity.this, R.color.Rojo));
                    _holder.ultimoMensaje.setText(ApplicationService.getAppContext().getString(R.string.bloqueado));
                    _holder.horaUltimoMensaje.setVisibility(View.GONE);
                } else {
                    _holder.ultimoMensaje.setVisibility(View.GONE);
                    _holder.horaUltimoMensaje.setVisibility(View.GONE);
                }
            }

            // The status line is hidden in the chats view, where the preview takes its place.
            _holder.estado.setVisibility(_tipoVista == VISTA_CHATS ? View.GONE : View.VISIBLE);
            if (_tipoVista == VISTA_CHATS) {
                // The unread count arrives through a callback and is applied on the UI thread.
                // Counts above 99 show as "+99": 150 gives "+99", 7 gives "7", and 0 hides the
                // badge.
                Services.contactos().getMensajesSinLeer(data, new IAction<Integer>() {
                    @Override
                    public void Do(final Integer sinLeer) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String s = sinLeer > 99 ? "+99" : sinLeer.toString();

                                if (_holder.badgeView == null) {
                                    _holder.badgeView = new BadgeView(ContactosActivity.this, _holder.badge);
                                    _holder.badgeView.setBadgeBackgroundColor(ContextCompat.getColor(ContactosActivity.this, R.color.colorPrincipal));
                                    _holder.badgeView.setBadgePosition(5);
                                }

                                if (sinLeer > 0) {
                                    _holder.badgeView.setText(s);
                                    _holder.badgeView.show();
                                } else {
                                    _holder.badgeView.hide();
                                }
                            }
                        });
                    }
                });
            } else {
                // Outside the chats view a badge left from an earlier chats bind is hidden.
                if (_holder.badgeView != null)  _holder.badgeView.hide();
            }
        }

        /**
         * Returns true when the contact is in _contactosSeleccionados and removes that entry, so
         * each preselected contact is applied at most once.
         */
        private boolean estaEnLaLista(ContactoModel data) {
            for (int i = 0; i < _contactosSeleccionados.size(); i++) {
                if (_contactosSeleccionados.get(i).id == data.id) {
                    _contactosSeleccionados.remove(i);
                    return true;
                }
            }

            return false;
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected boolean checkFilter(String filter, ContactoModel data) {
            return (data.nombre != null && data.nombre.toLowerCase().startsWith(filter.toLowerCase()));
        }

        @Override
        protected int getLayout() {
            return R.layout.contactos_fila;
        }
    }

    /**
     * Converts dp to pixels with the display density. For example, 30 dp at density 2.0 gives 60
     * px.
     */
    private int getPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ApplicationService.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Bounds are set here because setCompoundDrawables draws a drawable at its own bounds. Returns
     * null when the resource cannot be loaded.
     */
    Drawable dameImagen(int id) {
        Drawable d = AppCompatResources.getDrawable(this, id);

        if (d != null) d.setBounds(0, 0, _pixels, _pixels);

        return d;
    }

    private void buscarContactos(String value) {
        // An empty query clears the filter and shows all rows again. Any other text goes to the
        // list's filter, which calls checkFilter for each row.
        if (TextUtils.isEmpty(value)) {
            _lista.clearTextFilter();
        } else {
            _lista.setFilterText(value);
        }
    }

    /**
     * Registered with the contacts service in onResume. Each change notification refreshes the
     * list on the UI thread.
     */
    private class DelegadoCambiosEnContactos implements IAction<Void> {
        @Override
        public void Do(Void result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refrescarLista();
                }
            });
        }
    }

    /**
     * Sync bound to this screen with no conversation and both intervals set to 30 seconds. The
     * message, end and typing hooks do nothing and typing is always reported false, so this screen
     * only starts and stops it.
     */
    class Sincronizador extends ChatSincronizador {
        public Sincronizador(ConversacionModel conversacion) {
            super(ContactosActivity.this, conversacion, null);
        }

        @Override
        protected int getIntervalo() {
            return 30 * 1000;
        }

        @Override
        protected int getIntervaloGetMensajes() { return 30 * 1000; }

        @Override
        protected void onRecibido(MensajeChatModel mensaje) { }

        @Override
        protected void onFinSincronizacion() { }

        @Override
        protected void onEscribiendoChanged(boolean escribiendo) { }

        @Override
        protected boolean getEscribiendo() { return false; }
    }
}

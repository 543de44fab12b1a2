/*
 * Main list screen that shows recent chats, contacts or company contacts, or acts as a contact
 * picker when started with the elegir, elegirVarios or elegirConGrupos extras. refrescarLista
 * loads the list for the current _tipoVista from the contacts service and feeds
 * ContactosArrayAdapter, whose setViewFields binds each row's photo, preview, unread badge and
 * selection checkbox. Other screens get their input through static fields set just before
 * startActivity, and this screen likewise consumes contactosSelecionados and hashYaSeleccionados
 * once in onCreate and then nulls them. The Sincronizador and the contact-change delegate are both
 * started in onResume and stopped in onPause, and the Sincronizador is also stopped before a chat
 * is opened. Context menu items carry the contact id as item id and the action as order, and edit
 * and delete results come back through onActivityResult by request code.
 */
package com.QuariMex.pulpiandroid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

/**
 * Holds mutable UI state and reads and writes static fields of sibling screens, so the lifecycle
 * callbacks below must run in the order Android gives them.
 */
public class ChatsActivity extends AppCompatActivity
{
	/**
	 * The values double as menu item orders in the context menu and as request codes: MNU_NUEVO
	 * (0) is the request code for ContactosNuevo, and the value 2 passed by Eliminar equals
	 * MNU_ELIMINAR, which onActivityResult tests.
	 */
	private final int MNU_NUEVO = 0, MNU_EDITAR = 1, MNU_ELIMINAR = 2, MNU_DESCUBRIR = 3, MNU_SINCRONIZAR = 4, MNU_BORRAR_HISTORIAL = 5, MNU_GRUPO_CHAT = 6, MNU_GRUPO_DIFUSION = 7, MNU_BLOQUEAR = 8;

	private ListView               _lista;
	private Button                 _agregarContactos;
	private ContactosArrayAdapter  _adapter;
	/**
	 * _actualizarContacto reacts only to the null that ends a sync; _descubrirContactos forwards
	 * single contacts to it and starts a full sync when discovery ends.
	 */
	private IAction<ContactoModel> _actualizarContacto, _descubrirContactos;
	/**
	 * Contact waiting for confirmation between Eliminar and onActivityResult; cleared once the
	 * removal is done.
	 */
	private ContactoModel _eliminar;
	private Sincronizador _sincronizador;
	/**
	 * Starts at 0, which is VISTA_CHATS; only seleccionaVista changes it, switching to
	 * VISTA_CONTACTOS in any pick mode.
	 */
	private int           _tipoVista;
	private FloatingActionsMenu   _fabMenu;
	private FloatingActionButton  _fabContactos, _fabChatGrupo, _fabGrupoDifusion;
	private FrameLayout           _interceptorFrame;
	private static final int VISTA_CHATS = 0, VISTA_CONTACTOS = 1, VISTA_EMPRESAS = 2;
	private boolean _elegir = false, _elegirVarios = false, _elegirConGrupos = false; //para cuando se pide elegir un contacto
	/**
	 * Upper bound on selected contacts, enforced by the checkbox listener and shown on the add
	 * button as "(n/500)".
	 */
	private final int _MAX_INTEGRANTES = 500;
	/**
	 * Static handoff fields: the caller sets them before starting this activity, and onCreate
	 * copies them into instance fields and sets them back to null so a later launch does not see a
	 * stale selection.
	 */
	public static ArrayList<ContactoModel> contactosSelecionados = null; //Lista Blanca de contactos previamente seleccionados (Usado para EditarGrupos)
	public static SparseArray<ContactoModel> hashYaSeleccionados = null;//Lista Blanca de contactos previamente seleccionados (Usado para EditarGrupos)
	/**
	 * Selected contacts keyed by contact id, so checking the same contact twice keeps one entry;
	 * in multi-pick mode it is handed back to EditarGrupos.
	 */
	private SparseArray<ContactoModel>       _hashSeleccionados;
	private ArrayList<ContactoModel> _contactosSeleccionados = null; //De los contactos visualizados cuales están seleccionados
	/**
	 * 30 dp converted to pixels in onCreate; dameImagen uses it as the square size of its
	 * drawables.
	 */
	private int _pixels = 0;
	private TextView _cerrarBuscar;

	/**
	 * The static inputs are read and cleared before preparaTouch and the view setup, because both
	 * the button label and the row checkboxes read _hashSeleccionados.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chats_activity);

		// getActionBar returns the framework bar, which can be null under an AppCompat theme, so
		// show is called only when one exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar bar = getActionBar();
			if(bar != null)
			{
				bar.show();
			}
		}


		_cerrarBuscar = (TextView)this.findViewById(R.id.contactosCerrarBuscar);
		_lista = (ListView)this.findViewById(R.id.contactosLista);
		_agregarContactos = (Button)this.findViewById(R.id.botonAgregar);
		// Built with no conversation; onResume starts it and onPause stops it.
		_sincronizador = new Sincronizador(null);

		_fabMenu = (FloatingActionsMenu)findViewById(R.id.fabMenu);

		_fabContactos = (FloatingActionButton)findViewById(R.id.botonContactos);
		_fabContactos.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent myIntent = new Intent(ChatsActivity.this, ContactosActivity.class);
				startActivity(myIntent);
			}
		});

		_fabChatGrupo = (FloatingActionButton)findViewById(R.id.nuevoGrupoChat);
		_fabChatGrupo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// EditarGrupos reads these static fields when it starts, so each one is reset here
				// to clear what an earlier edit left behind; tipoGrupo 2 is a group chat,
				// following the mapping noted in Editar.
				Intent intent = new Intent(ChatsActivity.this,EditarGrupos.class);
				EditarGrupos.editar = false;
				EditarGrupos.grupo = null;
				EditarGrupos.hashSeleccion = null;
				EditarGrupos.tipoGrupo = 2;
				startActivity(intent);
			}
		});

		_fabGrupoDifusion = (FloatingActionButton)findViewById(R.id.nuevoGrupoDifusion);
		_fabGrupoDifusion.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same reset as the group chat button, but tipoGrupo 1 opens the broadcast list
				// editor.
				Intent intent = new Intent(ChatsActivity.this,EditarGrupos.class);
				EditarGrupos.editar = false;
				EditarGrupos.grupo = null;
				EditarGrupos.hashSeleccion = null;
				EditarGrupos.tipoGrupo = 1;
				startActivity(intent);
			}
		});

		// The overlay consumes a touch only while the floating menu is expanded, so the first tap
		// outside just collapses it; otherwise the touch passes through to the list.
		_interceptorFrame = (FrameLayout) findViewById(R.id.fl_interceptor);
		_interceptorFrame.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(_fabMenu.isExpanded())
				{
					_fabMenu.collapse();
					return true;
				}
				return false;
			}
		});


		Drawable iconoContacto = getIcon(R.drawable.ic_contacts_black);
		Drawable iconoGrupo = getIcon(R.drawable.ic_group_add_black);
		Drawable iconoEnvio = getIcon(R.drawable.ic_message_black);
		getIcon(R.drawable.ic_apps_white);

		_fabContactos.setIconDrawable(iconoContacto);
		_fabGrupoDifusion.setIconDrawable(iconoEnvio);
		_fabChatGrupo.setIconDrawable(iconoGrupo);

		_pixels = getPixels(30);

		// Reuses the caller's map when one was handed over, so contacts already in the group start
		// checked; otherwise selection starts empty.
		if(hashYaSeleccionados == null)
		{
			_hashSeleccionados = new SparseArray<>();
		}
		else
		{
			_hashSeleccionados = hashYaSeleccionados;
		}
		hashYaSeleccionados = null;

		// Only the presence of each extra matters; their values are never read.
		_elegir = getIntent().hasExtra("elegir");
		_elegirVarios = getIntent().hasExtra("elegirVarios");
		_elegirConGrupos = getIntent().hasExtra("elegirConGrupos");
		_contactosSeleccionados = contactosSelecionados;
		contactosSelecionados = null;
		preparaEdicion();
		seleccionaVista();
		inicializaDelegados();
		preparaTouch();

	}

	private Drawable getIcon(int id)
	{
		return AppCompatResources.getDrawable(this, id);
	}

	//Elegir varios contactos (con botón de agregar) o abrir el chat del contacto tocado
	private void preparaTouch()
	{
		// In normal mode a tap opens the chat; in multi-pick mode a tap only toggles the row's
		// checkbox and the add button returns the selection.
		if(!_elegirVarios)
		{
			_lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			_lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The background sync is stopped before leaving to the chat screen.
					_sincronizador.parar();
					ContactoModel contacto = _adapter.getItem(position);
					mostrarChat(contacto);
				}
			});
		}
		else
		{
			// The label shows the current count against _MAX_INTEGRANTES, for example "(3/500)"
			// when three contacts arrive preselected.
			_agregarContactos.setVisibility(View.VISIBLE);
			if(_hashSeleccionados != null)
				_agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/" + _MAX_INTEGRANTES + ")");
			_agregarContactos.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The selection goes back through the static EditarGrupos.hashSeleccion; the
					// result intent itself carries no data.
					EditarGrupos.hashSeleccion = _hashSeleccionados;
					Intent intent = new Intent();
					ChatsActivity.this.setResult(RESULT_OK, intent);
					ChatsActivity.this.finish();
				}

			});

			_lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Toggling the checkbox fires the listener attached in setViewFields, which
					// updates _hashSeleccionados and the button label.
					CheckBox cbContacto = (CheckBox)view.findViewById(R.id.cbContacto);
					cbContacto.setChecked(!cbContacto.isChecked());
				}
			});
		}
	}

	/**
	 * Three outcomes: in a pick mode it returns the contact and finishes; in the company view it
	 * loads the company's groups before opening SuscripcionEmpresa; otherwise it opens Chat.
	 */
	private void mostrarChat(final ContactoModel contacto)
	{
		// The caller receives idContacto and tipoGrupo as extras with RESULT_OK, so it can tell
		// individual contacts from groups.
		if(_elegir || _elegirConGrupos)
		{
			Intent intent = new Intent();
			intent.putExtra("idContacto", contacto.id);
			intent.putExtra("tipoGrupo", contacto.tipoGrupo);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			if(_tipoVista == VISTA_EMPRESAS)
			{
				SuscripcionEmpresa.contacto = contacto;
				final ProgressDialog progreso = ApplicationService.createProgressDialog(this);
				progreso.show();
				// The progress dialog stays up until the groups arrive; the callback passes them
				// through a static field and only then starts SuscripcionEmpresa.
				Services.contactos().getGruposContactoAsync(contacto.id,new IAction<ArrayList<GrupoMultidifusionModel>>()
				{
					@Override
					public void Do(ArrayList<GrupoMultidifusionModel> listaGrupos)
					{
						SuscripcionEmpresa.listaGrupos = listaGrupos;
						Intent intent = new Intent(ChatsActivity.this,SuscripcionEmpresa.class);
						startActivity(intent);
						ApplicationService.cancelDialog(progreso);
					}
				});
			}
			else
			{
				// Chat reads the contact from this static field, so it must be set before
				// startActivity.
				Chat.contacto = contacto;
				Intent intent = new Intent();
				intent.setClass(this, Chat.class);
				startActivity(intent);
			}
		}
	}

	private void inicializaDelegados()
	{
		_actualizarContacto = new IAction<ContactoModel>()
		{
			@Override
			public void Do(ContactoModel data)
			{
				// A non-null contact is ignored; only the end of a sync refreshes the list and
				// shows the finished toast.
				if(data == null)
				{
					// The end of a sync arrives on the sync's own thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							refrescarLista();
							Toast.makeText(ChatsActivity.this, getString(R.string.contactosSincronizacionFin), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		_descubrirContactos = new IAction<ContactoModel>()
		{
			@Override
			public void Do(ContactoModel data)
			{
				if(data != null)
				{
					_actualizarContacto.Do(data);
				}
				else
				{
					// When discovery reports its end with null, a full contact sync follows, whose
					// own end triggers the refresh in _actualizarContacto.
					Services.contactos().sincronizarContactos(_actualizarContacto);
				}
			}
		};
	}

	private void preparaEdicion()
	{
		registerForContextMenu(_lista);
	}

	/**
	 * Each item stores the contact id as its item id and the action constant as its order;
	 * onContextItemSelected relies on this split.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle(getString(R.string.tituloEditar));
		final ContactoModel contacto = (ContactoModel)_lista.getItemAtPosition(info.position);
		menu.add(0, contacto.id, MNU_EDITAR, getString(R.string.menuEditar));
		// The label follows the current state: a blocked contact offers unblock and an unblocked
		// one offers block.
		menu.add(0, contacto.id, MNU_BLOQUEAR, getString(contacto.bloqueado ? R.string.textoDesbloquear : R.string.textoBloquear));
		// Delete is offered only in the contacts and company views, not in the chats view.
		if(_tipoVista == VISTA_CONTACTOS || _tipoVista == VISTA_EMPRESAS)
			menu.add(0, ((ContactoModel)_lista.getItemAtPosition(info.position)).id, MNU_ELIMINAR, getString(R.string.menuEliminarContacto));
		menu.add(0, ((ContactoModel)_lista.getItemAtPosition(info.position)).id, MNU_BORRAR_HISTORIAL, getString(R.string.menuEliminarHistorial));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The action is read from the order, because the item id holds the contact id set in
		// onCreateContextMenu.
		switch(item.getOrder())
		{
			case MNU_EDITAR:
				Editar(item.getItemId());
				return true;
			case MNU_ELIMINAR:
				Eliminar(item.getItemId());
				return true;
			case MNU_BORRAR_HISTORIAL:
				ContactoModel contacto = getContacto(item.getItemId());
				if(contacto != null)
				{
					BorrarHistorial(contacto.id, contacto.tipoGrupo);
				}
				return false;
			case MNU_BLOQUEAR:
				bloquearDesbloquear(item.getItemId());
				return true;
			default:
				return false;
		}
	}

	/**
	 * Runs the block call on a new thread and refreshes the list on the UI thread when the service
	 * answers; exceptions thrown while starting the call are logged.
	 */
	private void bloquearDesbloquear(final int idContacto)
	{
		final ContactoModel model = getContacto(idContacto);
		final Runnable hilo = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The new state is the inverse of the cached flag, so the same action both
					// blocks and unblocks.
					Services.contactos().bloquearContacto(model.id,!model.bloqueado,new IAction<Boolean>()
					{
						@Override
						public void Do(Boolean resultado)
						{
							ChatsActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									refrescarLista();
								}
							});
						}
					});
				}
				catch(Exception e)
				{
					Services.logger().registrarExcepcion(e);
				}
			}
		};
		new Thread(hilo).start();
	}

	/**
	 * Deletes the history synchronously, then reloads so the row's preview and order reflect it.
	 */
	private void BorrarHistorial(final int idContacto, final int tipoChat)
	{
		Services.chat().eliminarHistorialContacto(idContacto, tipoChat);
		refrescarLista();
	}

	/**
	 * Chooses the editor by tipoGrupo and always uses request code 1, whose result code
	 * onActivityResult reads as a contact id.
	 */
	private void Editar(int id)
	{
		ContactoModel contacto = getContacto(id);
		if(contacto != null)
		{
			//0: individual, 1: difusión, 2: chat grupal
			switch(contacto.tipoGrupo)
			{
				case 0:

					ContactosEditar.contacto = contacto;
					if(ContactosEditar.contacto != null)
					{
						Intent intent = new Intent();
						intent.setClass(this, ContactosEditar.class);
						startActivityForResult(intent, 1);
					}
					break;
				case 1:
					EditarGrupos.editar = true;
					EditarGrupos.grupo = contacto;
					EditarGrupos.tipoGrupo = 1;
					if(EditarGrupos.grupo != null)
					{
						Intent intent = new Intent();
						intent.setClass(this, EditarGrupos.class);
						startActivityForResult(intent, 1);
					}
					break;
				case 2:
					EditarGrupos.editar = true;
					EditarGrupos.grupo = contacto;
					EditarGrupos.tipoGrupo = 2;
					if(EditarGrupos.grupo != null)
					{
						Intent intent = new Intent();
						intent.setClass(this, EditarGrupos.class);
						startActivityForResult(intent, 1);
					}
					break;
			}
		}
	}

	/**
	 * Only remembers the contact here; the actual removal happens in onActivityResult when the
	 * confirmation screen returns result code 1 for request code 2.
	 */
	private void Eliminar(final int id)
	{
		//Pedir confirmación antes de eliminar
		_eliminar = getContacto(id);
		if(_eliminar != null)
		{
			Intent intent = new Intent();
			intent.setClass(this, ContactosEliminar.class);
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Linear search by id over the adapter's current list; returns the first match, or null when a
	 * refresh has dropped the contact.
	 */
	private ContactoModel getContacto(int id)
	{
		for(ContactoModel contacto : _adapter.getLista())
		{
			if(contacto.id == id)
			{
				return contacto;
			}
		}
		return null;
	}

	/**
	 * Any pick mode forces the alphabetical contacts view, stops syncing and builds the adapter at
	 * once; otherwise the chats view stays and the list is first built in onStart.
	 */
	private void seleccionaVista()
	{
		if(_elegir || _elegirVarios || _elegirConGrupos)
		{
			_tipoVista = VISTA_CONTACTOS;
			_sincronizador.parar();
			refrescarLista();
		}
	}

	/**
	 * All notifications posted by the app are cancelled and the list is rebuilt each time the
	 * screen becomes visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		NotificationManager nMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		refrescarLista();
	}

	/**
	 * Registered here and cleared in onPause, so contact changes refresh the list only while the
	 * screen is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Services.contactos().setDelegadoCambiosEnContactos(new DelegadoCambiosEnContactos());
		_sincronizador.iniciar();
	}

	/**
	 * If the user has not rated yet, the dialog is shown once the counter is reached; otherwise
	 * the counter is decreased.
	 */
	private void mostrarValorarSiProcede()
	{
		if(!Services.preferences().getValorarValorado())
			if(Services.preferences().getValorarContadorAlcanzado())
				ApplicationService.showRatingDialog(this);
			else
				Services.preferences().disminuirValorarContador();
	}

	/**
	 * Undoes onResume in the same two steps: the change delegate is removed and the sync is
	 * stopped.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Services.contactos().setDelegadoCambiosEnContactos(null);
		_sincronizador.parar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Loads the list for the current view, then either builds the adapter on first call or refills
	 * the existing one in place.
	 */
	private void refrescarLista()
	{
		ArrayList<ContactoModel> contactos = null;
		switch(_tipoVista)
		{
			case VISTA_CHATS:
				setTitle(R.string.textBotonChat);
				contactos = Services.contactos().getContactosPorUltimoMensaje();
				break;
			case VISTA_CONTACTOS:
				setTitle(R.string.textoBotonContactos);
				if(_elegirVarios || _elegir)
				{
					contactos = Services.contactos().getContactosAlfabeticamente(false);
				}
				else if(_elegirConGrupos)
				{
					contactos = Services.contactos().getContactosAlfabeticamente(true);
				}
				else
				{
					contactos = Services.contactos().getContactosAlfabeticamente(true);
					// In the School build the company contacts are merged into the contacts view
					// and the entries with that id are dropped.
					if(ApplicationService.School())
					{
						contactos.addAll(Services.contactos().getContactosEmpresa());
						//Se excluye el contacto con id 58136
						ListIterator<ContactoModel> itContactos = contactos.listIterator();
						ArrayList<ContactoModel> ListaRemover = new ArrayList<>();
						// Matches are collected first and removed afterwards, so the list is not
						// modified while it is being iterated.
						while(itContactos.hasNext())
						{
							ContactoModel contacto = itContactos.next();

							if(contacto.id == 58136)
							{
								ListaRemover.add(contacto);
							}
						}
						for(int i = 0; i < ListaRemover.size(); i++)
						{
							contactos.remove(ListaRemover.get(i));
						}
					}
				}

				// Case-insensitive order by name with null contacts or null names first: "ana"
				// comes before "Bea", and a null name compares as -1 against "Ana".
				class NombreComp implements Comparator<ContactoModel>
				{
					public int compare(ContactoModel e1, ContactoModel e2)
					{
						if(e1 == null || e1.nombre == null)
						{
							return (e2 == null || e2.nombre == null) ? 0 : -1;
						}
						if(e2 == null || e2.nombre == null)
						{
							return 1;
						}
						return e1.nombre.compareToIgnoreCase(e2.nombre);
					}
				}

				Collections.sort(contactos, new NombreComp());
				break;
			case VISTA_EMPRESAS:

				contactos = Services.contactos().getContactosEmpresa();
				break;
		}
		// The first call wires the adapter and enables the list's text filter used by buscarChats;
		// later calls reuse the same adapter.
		if(_adapter == null)
		{
			_lista.setScrollingCacheEnabled(false);
			_adapter = new ContactosArrayAdapter(getApplicationContext(), 0, contactos);
			_lista.setAdapter(_adapter);
			_lista.setTextFilterEnabled(true);
		}
		else
		{
			//Solo se vuelve al principio si el primer elemento ha cambiado
			boolean irAlPrincipio = !(contactos.size() > 0 && _adapter.getCount() > 0 && contactos.get(0).id == _adapter.getItem(0).id);
			_adapter.clear();
			for(int i = 0; i < contactos.size(); i++)
				_adapter.add(contactos.get(i));
			_adapter.notifyDataSetChanged();
			_lista.invalidateViews();
			// Posted so the scroll runs after the list has laid out the new rows.
			_lista.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(irAlPrincipio)
						_lista.smoothScrollToPosition(0);
				}
			});
		}
	}

	private class ContactosArrayAdapter extends SearchableArrayAdapter<ContactoModel>
	{
		public ContactosArrayAdapter(Context context, int textViewResourceId, ArrayList<ContactoModel> lista)
		{
			super(context, textViewResourceId, lista);
		}

		/**
		 * View holder reused across recycled rows, so every bind must set each field it shows
		 * instead of relying on defaults.
		 */
		private class Holder
		{
			public RelativeLayout lay;
			public ImageView      foto;
			public TextView       nombre;
			public TextView       estado;
			public CheckBox       check;
			public EmotiTextView ultimoMensaje;
			public TextView      horaUltimoMensaje;
			//Contadores de mensajes no leídos
			public TextView      	badge;
			public BadgeView     	badgeView;
		}

		@Override
		protected int getLayout()
		{
			return R.layout.contactos_fila;
		}

		@Override
		protected Object createHolder(View row)
		{
			Holder holder = new Holder();

			holder.lay = (RelativeLayout)row.findViewById(R.id.layContactoFila);
			ImageView fotoRedonda = (ImageView)row.findViewById(R.id.contactoListaFotoRedonda);
			ImageView fotoNormal = (ImageView)row.findViewById(R.id.contactoListaFoto);
			// Both photo views exist in the row layout; the flavor flag chooses which one is shown
			// and bound.
			fotoNormal.setVisibility(applicationFlavor.fotosRedondas ? View.INVISIBLE : View.VISIBLE);
			fotoRedonda.setVisibility(applicationFlavor.fotosRedondas ? View.VISIBLE : View.INVISIBLE);
			holder.foto = applicationFlavor.fotosRedondas ? fotoRedonda : fotoNormal;
			holder.nombre = (TextView)row.findViewById(R.id.contactosListaNombre);
			holder.estado = (TextView)row.findViewById(R.id.contactosListaEstado);
			holder.ultimoMensaje = new EmotiTextView((TextView)row.findViewById(R.id.contactoUltimoMensaje));
			holder.horaUltimoMensaje = (TextView)row.findViewById(R.id.contactoHoraUltimoMensaje);
			holder.check = (CheckBox)row.findViewById(R.id.cbContacto);
			holder.badge = (TextView)row.findViewById(R.id.contenedorBadge);
			return holder;
		}

		/**
		 * Because rows are recycled, checkbox state, preview visibility and the badge are all set
		 * explicitly on every bind.
		 */
		@Override
		protected void setViewFields(Object _holder, final ContactoModel data)
		{
			final Holder holder = (Holder)_holder;

			// A photo path that no longer exists on disk resets the contact cache and starts an
			// asynchronous reload, while the placeholder is shown for now; tipoGrupo above 0 picks
			// the group placeholder.
			if(data.foto != null && !data.foto.equals(""))
			{
				File f = new File(data.foto);
				if(!f.exists())
				{
					//La foto no está en disco: se recargan los contactos
					Services.contactos().setHashContactosNULL();
					LocalStorageServices.contactos().actualizarContactosAsync(ChatsActivity.this, true);
					holder.foto.setImageDrawable(ApplicationService.GetDrawable(data.tipoGrupo > 0 ? R.drawable.foto_grupo : R.drawable.foto));
				}
				else
					ImageService.presentarFotoContacto(data.foto, holder.foto);

			}
			else
				holder.foto.setImageDrawable(ApplicationService.GetDrawable(data.tipoGrupo > 0 ? R.drawable.foto_grupo : R.drawable.foto));


			// The tag is set before setChecked because any listener still attached from an earlier
			// bind of this row reads the contact from the tag.
			holder.check.setTag(data);
			if(_hashSeleccionados.get(data.id, null) != null)
				holder.check.setChecked(true);
			else
				holder.check.setChecked(false);
			// Adds the contact only while fewer than _MAX_INTEGRANTES are selected; with 500
			// already chosen, checking a new contact unchecks it again, while re-checking an
			// already selected one keeps it.
			final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					ContactoModel contacto = (ContactoModel)buttonView.getTag();
					if(isChecked)
					{
						if(_hashSeleccionados.size() < _MAX_INTEGRANTES)
						{
							_hashSeleccionados.put(contacto.id, contacto);
							_agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/" + _MAX_INTEGRANTES + ")");
						}
						else if(_hashSeleccionados.get(contacto.id, null) == null)
						{
							//No se puede agregar, hay demasiados elegidos
							holder.check.setChecked(false);
						}
					}
					else
					{
						_hashSeleccionados.remove(contacto.id);
						_agregarContactos.setText(getResources().getString(R.string.textoAgregarContactos) + " (" + _hashSeleccionados.size() + "/" + _MAX_INTEGRANTES + ")");
					}
				}
			};


			// The checkbox and its listener are active only in multi-pick mode; a tap on the row
			// layout toggles it as well.
			if(_elegirVarios)
			{
				holder.check.setVisibility(View.VISIBLE);
				holder.check.setOnCheckedChangeListener(checkedChangeListener);

				// A contact in the preselected list is checked, which through the listener adds it
				// to _hashSeleccionados; estaEnLaLista removes it from that list, so this happens
				// once per contact.
				if(_contactosSeleccionados != null)
				{
					if(estaEnLaLista(data))
						holder.check.setChecked(true);
				}
				holder.lay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						holder.check.setChecked(!holder.check.isChecked());
					}
				});
			}
			holder.nombre.setText(data.nombre);
			holder.estado.setText(data.estado);
			// The preview appears only when the profile allows previews, the contact has a last
			// message and this is the chats view; a blocked contact instead shows the blocked text
			// in red.
			if(Services.registro().getPerfil().vistaPreviaMensaje
				&& data.ultimoMensaje != null && _tipoVista == VISTA_CHATS)
			{
				holder.ultimoMensaje.setVisibility(View.VISIBLE);
				holder.horaUltimoMensaje.setVisibility(View.VISIBLE);
				holder.ultimoMensaje.setText(ApplicationService.stripHtml(data.ultimoMensaje));
				holder.horaUltimoMensaje.setText(data.getHoraToString());
			}
			else if(data.bloqueado)
			{
				holder.ultimoMensaje.setVisibility(View.VISIBLE);
				holder.ultimoMensaje.setTextColor(ContextCompat.getColor(ChatsActivity.this, R.color.Rojo));
				holder.ultimoMensaje.setText(ApplicationService.getAppContext().getString(R.string.bloqueado));
				holder.horaUltimoMensaje.setVisibility(View.GONE);
			}
			else
			{
				holder.ultimoMensaje.setVisibility(View.GONE);
				holder.horaUltimoMensaje.setVisibility(View.GONE);
			}
			holder.estado.setVisibility(_tipoVista == VISTA_CHATS ? View.GONE : View.VISIBLE);
			// The unread count arrives through a callback, so the badge is updated on the UI
			// thread.
			if(_tipoVista == VISTA_CHATS)
				Services.contactos().getMensajesSinLeer(data, new IAction<Integer>()
				{
					@Override
					public void Do(final Integer noLeidos)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Counts above 99 are shown as "+99"; 150 unread becomes "+99" and
								// 7 stays "7".
								final String valorBadge;
								if(noLeidos > 99)
									valorBadge = "+99";
								else
									valorBadge = noLeidos.toString();
								// The badge is created once per holder and reused, then shown for
								// counts above zero and hidden for zero.
								if(holder.badgeView == null)
								{
									holder.badgeView = new BadgeView(ChatsActivity.this, holder.badge);
									holder.badgeView.setBadgeBackgroundColor(ContextCompat.getColor(ChatsActivity.this, R.color.rojoAlertaMensaje));
									holder.badgeView.setBadgePosition(5);
								}
								if(noLeidos > 0)
								{
									holder.badgeView.setText(valorBadge);
									holder.badgeView.show();
								}
								else
								{
									holder.badgeView.hide();
								}
							}
						});
					}
				});
			else if(holder.badgeView != null)
			{
				holder.badgeView.hide();
			}
		}

		/**
		 * Removes the matching entry when found, so each preselected contact checks its box only
		 * on its first bind.
		 */
		private boolean estaEnLaLista(ContactoModel data)
		{
			for(int j = 0; j < _contactosSeleccionados.size(); j++)
			{
				if(_contactosSeleccionados.get(j).id == data.id)
				{
					_contactosSeleccionados.remove(j);
					return true;
				}
			}
			return false;

		}

		/**
		 * Case-insensitive prefix match on the name, so "ma" matches "María"; contacts with no
		 * name never match.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		protected boolean checkFilter(String filter, ContactoModel val)
		{
			return (val.nombre != null && val.nombre.toLowerCase().startsWith(filter.toLowerCase()));
		}

	}

	/**
	 * Contact changes may arrive off the main thread, so the refresh is posted to the UI thread.
	 */
	private class DelegadoCambiosEnContactos implements IAction<Void>
	{
		@Override
		public void Do(Void data)
		{
			ChatsActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					refrescarLista();
				}
			});
		}
	}


	/**
	 * Chat sync with no conversation that this screen only starts and stops; its callbacks are
	 * empty, so the list here is refreshed by the contact delegate and onStart.
	 */
	class Sincronizador extends ChatSincronizador
	{
		public Sincronizador(ConversacionModel conversacion)
		{
			super(ChatsActivity.this, conversacion, null);
		}

		/**
		 * Both intervals return 30000.
		 */
		@Override
		protected int getIntervalo()
		{
			return 30000;
		}

		@Override
		protected int getIntervaloGetMensajes()
		{
			return 30000;
		}

		@Override
		protected void onFinSincronizacion()
		{
		}

		@Override
		protected void onRecibido(MensajeChatModel mensaje)
		{
		}

		@Override
		protected boolean getEscribiendo()
		{
			return false;
		}

		@Override
		protected void onEscribiendoChanged(boolean escribiendo)
		{
		}
	}

	/**
	 * Text typed in the search view filters the list as it changes; submitting does nothing more.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_chats, menu);
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenu = menu.findItem(R.id.menu_action_search);
		SearchView searchView = (SearchView)searchMenu.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Submit returns true so the search is not handed to the searchable activity; filtering
		// happens on every change instead.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				buscarChats(newText);
				return true;
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					if(_fabMenu.isExpanded())
					{
						_fabMenu.collapse();
					}
				}
			}
		});
		// The field starts expanded rather than as an icon.
		searchView.setIconifiedByDefault(false);

		return true;
	}

	/**
	 * Each case compares the item id with the MNU constants; any other id is still reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
			case MNU_NUEVO:
				Intent intent = new Intent();
				intent.setClass(this, ContactosNuevo.class);
				startActivityForResult(intent, MNU_NUEVO);
				return true;

			case MNU_DESCUBRIR:
				Services.contactos().descubrirContactos(_descubrirContactos);
				return true;
			case MNU_SINCRONIZAR:
				Services.contactos().sincronizarContactos(_actualizarContacto);
				return true;

			case MNU_GRUPO_CHAT:
			{
				Intent intentCrearGrupo = new Intent(this,EditarGrupos.class);
				EditarGrupos.editar = false;
				EditarGrupos.grupo = null;
				EditarGrupos.hashSeleccion = null;
				EditarGrupos.tipoGrupo = 2;
				startActivity(intentCrearGrupo);
				return true;
			}
			case MNU_GRUPO_DIFUSION:
				Intent intentCrearGrupo = new Intent(this,EditarGrupos.class);
				EditarGrupos.editar = false;
				EditarGrupos.grupo = null;
				EditarGrupos.hashSeleccion = null;
				EditarGrupos.tipoGrupo = 1;
				startActivity(intentCrearGrupo);
				return true;
			default:
				return true;
		}
	}

	/**
	 * Three results are handled: a new contact (request MNU_NUEVO, result 1), a confirmed delete
	 * (request MNU_ELIMINAR, result 1) and an edit (request 1, any result but cancelled).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		// A new contact whose id is already listed shows an error; otherwise it is added and its
		// chat opens at once.
		if(requestCode == MNU_NUEVO && resultCode == 1)
		{
			ContactoModel nuevoContacto = ContactosNuevo.NuevoContacto;
			for(int i = 0; i < _adapter.getCount(); i++)
				if(_adapter.getItem(i).id == nuevoContacto.id)
				{
					ApplicationService.showErrorDialog(ChatsActivity.this, getString(R.string.contactosNuevoYaExistente));
					return;
				}
			_adapter.add(nuevoContacto);
			_sincronizador.parar();
			this.mostrarChat(nuevoContacto);
		}
		else if(requestCode == MNU_ELIMINAR && resultCode == 1)
		{
			// Groups are left asynchronously with a progress indicator that the callback cancels;
			// individual contacts are deleted synchronously.
			if(_eliminar != null)
			{
				if(_eliminar.tipoGrupo != 0)
				{
					Services.contactos().abandonarGrupoAsync(_eliminar.id,_eliminar.tipoGrupo,new IAction<Boolean>()
					{
						@Override
						public void Do(Boolean data)
						{
							if(data)
							{
								Services.Utilidades().cancelProgress();
								Toast.makeText(getBaseContext(),R.string.textoSaliendoDelGrupo,Toast.LENGTH_SHORT).show();
							}
							else
							{
								Services.Utilidades().cancelProgress();
								Toast.makeText(getBaseContext(),R.string.errorAlSalirDelGrupo,Toast.LENGTH_LONG).show();
							}
						}
					});
					// The progress is shown after the call starts; the callback cancels it on
					// success and on failure.
					Services.Utilidades().showProgress(ChatsActivity.this);
				}
				else
				{
					Services.contactos().eliminarContacto(_eliminar.id,_eliminar.tipoGrupo);
				}
				// The row is removed locally right away, without waiting for the result of leaving
				// the group. It is found by id, as onStart may have refilled the list with new objects.
				_adapter.remove(getContacto(_eliminar.id));
				_adapter.notifyDataSetChanged();
				_eliminar = null;
			}
		}
		else if(requestCode == 1 && resultCode != RESULT_CANCELED)
		{
			// The editor returns the edited contact's id as the result code; the rows are redrawn
			// only when that contact is still listed.
			if(getContacto(resultCode) != null)
			{
				_lista.invalidateViews();
				_adapter.notifyDataSetChanged();
			}
		}
	}


	// Convert to pixels
	private int getPixels(int dipValue)
	{
		// Uses the display density, so 30 dp at a density of 2.0 gives 60 pixels; the cast
		// truncates any fraction.
		Resources r = ApplicationService.getAppContext().getResources();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}

	/**
	 * Returns the drawable sized to a square of _pixels, or null when the resource cannot be
	 * loaded.
	 */
	private Drawable dameImagen(int drawableid)
	{
		Drawable mi = AppCompatResources.getDrawable(this, drawableid);
		if(mi != null)
			mi.setBounds(0, 0, _pixels, _pixels);
		return mi;
	}

	private void buscarChats(String query)
	{
		// An empty query removes the filter and shows every row; otherwise the list's text filter
		// reaches the adapter, which matches names by prefix in checkFilter.
		if(TextUtils.isEmpty(query))
		{
			_lista.clearTextFilter();
		}
		else
		{
			_lista.setFilterText(query);
		}
	}


}

/*
 * Runs one conversation with a contact or a group. onCreate picks the conversation from the static
 * contacto (or selectedGroup), finds the views and builds a list adapter with one view type per
 * row layout. onResume registers the new-message, typing, sent and delivered delegates and starts
 * the poller, and onPause unregisters every one of them, so they only act while the screen is in
 * front. Every message reaches the list through agregar: bulk loads in cargaInicial, pushed or
 * polled messages, and text typed in enviar. Anteriores puts older pages in front. The search text
 * is kept in _resaltado and applied inside getView, so each change to it only needs
 * notifyDataSetChanged.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionContactoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionGrupoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ConversacionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.ListaMensajesModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEnvioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatEventoModel;
import com.QuariMex.Layers.DominioLayer.Modelo.MensajeChatModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoBotonAnterioresModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoEscribiendo;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoEventoModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoFechaModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMiMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoNoLeidosModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoSuMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.IChatElementoModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Implementacion.ChatSincronizador;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import ui.BaseActivity;

/**
 * Conversation screen. The chat rows (ChatElementoMensajeModel) run inside it and start the
 * payment screens from it for a result (request 23).
 */
public class Chat extends BaseActivity {

    // Una vista por layout de fila: los holders de cada fila no se mezclan al reciclar.
    private static final int[] _CAPAS = { R.layout.chat_mi_mensaje, R.layout.chat_su_mensaje, R.layout.chat_fecha, R.layout.chat_evento,
            R.layout.chat_noleidos, R.layout.chat_anteriores, R.layout.chat_escribiendo };

    // Label of the request button (null: the default label) and the title of its history.
    public static String customLabel;
    public static String historyTitle;
    // Group opened right after it was saved; groups are ContactoModel in the Spanish layer.
    public static ContactoModel selectedGroup;

    /**
     * Filled once in onCreate and public so the listener classes built there can reach the same
     * views.
     */
    public Binding binding;
    public ArrayAdapter<IChatElementoModel> adapter;
    // The "typing" row while the other side writes.
    public ChatElementoEscribiendo progressItem;
    // Received messages that ask for an answer.
    public ArrayList<ChatElementoMensajeModel> pendingItems = new ArrayList<>();
    /**
     * This class only sets bannerVisible, from contacto.bloqueado in onCreate. searchClosed starts
     * true and the other flags start false.
     */
    public boolean bannerVisible, searchClosed = true, updating, emojiVisible;
    /**
     * lastTypingReceivedTime is compared in Sincronizador with new Date().getTime(), so it holds
     * epoch milliseconds.
     */
    public long lastTypingReceivedTime, lastTypingTime;
    // Height of the screen content while no keyboard is shown.
    public int keyboardHeight;

    /**
     * A contact or a group conversation, chosen in onCreate from tipoGrupo. This same object goes
     * to the loaders, the sender and the poller.
     */
    private ConversacionModel _conversacion;
    /**
     * Created once in onCreate and started and stopped in step with onResume and onPause.
     */
    private Sincronizador _sincronizador;
    private ListView _lista;
    /**
     * The lowercased search text, or null when nothing is highlighted. getView reads it through
     * resaltar.
     */
    private String _resaltado;
    /**
     * Day of the last message that agregar added at the end. It decides whether a date row goes in
     * first, and cargaInicial resets it.
     */
    private Date _ultimaFecha;

    /**
     * Holds the views that are looked up once in onCreate.
     */
    public static class Binding {
        public View bannerLayout, loadingView, hintView, emojiPanel, inputArea;
        public TextView sendButton, titleView, searchResults;
        public FloatingActionButton pagingView;
        public EditText messageInput;
    }

    public Binding getBinding() {
        return binding;
    }

    /**
     * Returns the same conversation object that sending, loading and polling use.
     */
    public ConversacionModel getMessageInfo() {
        return _conversacion;
    }

    /**
     * Sets up views and listeners only. Nothing is loaded or polled until onResume starts the
     * poller, and its full loads come back through cargaInicial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, and the layout listener
        // below depends on that to measure the content height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A group that was just saved takes precedence over contacto. It is cleared here so that a
        // later opening does not reuse it.
        if (selectedGroup != null) {
            contacto = selectedGroup;
            selectedGroup = null;
        }
        // tipoGrupo 0 means a single contact; any other value opens a group conversation.
        _conversacion = contacto.tipoGrupo == 0 ? new ConversacionContactoModel() : new ConversacionGrupoModel();
        _conversacion.idInterlocutor = contacto.id;
        _conversacion.tipoInterlocutor = contacto.tipoGrupo;

        binding = new Binding();
        binding.inputArea = findViewById(R.id.chatContenido);
        binding.titleView = (TextView) findViewById(R.id.chatTitulo);
        binding.searchResults = (TextView) findViewById(R.id.chatResultadosBusqueda);
        binding.bannerLayout = findViewById(R.id.chatBanner);
        binding.hintView = findViewById(R.id.chatAviso);
        binding.loadingView = findViewById(R.id.chatCargando);
        binding.pagingView = (FloatingActionButton) findViewById(R.id.chatBajar);
        binding.sendButton = (TextView) findViewById(R.id.chatBotonSolicitud);
        binding.messageInput = (EditText) findViewById(R.id.chatTextoMensaje);
        binding.emojiPanel = findViewById(R.id.chatPanelEmoticonos);

        binding.titleView.setText(contacto.nombre);
        bannerVisible = contacto.bloqueado;
        binding.bannerLayout.setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatBannerCerrar).setOnClickListener(new ChatBannerHideListener(this));
        binding.hintView.setOnClickListener(new ChatDismissListener(this));

        SearchView buscar = (SearchView) findViewById(R.id.chatBuscar);
        buscar.setOnQueryTextListener(new ChatSearchListener(this));
        // The close button of the search view is given its own listener in place of the default
        // collapse behaviour.
        buscar.findViewById(androidx.appcompat.R.id.search_close_btn).setOnClickListener(new ChatSearchToggleListener(this, buscar));

        // Resource 0 is fine here because getView inflates each row's own layout.
        adapter = new ArrayAdapter<IChatElementoModel>(this, 0) {
            @Override
            public int getViewTypeCount() {
                return _CAPAS.length;
            }

            // Maps a row's layout to its index in _CAPAS, so a recycled view only comes back for
            // rows of the same layout. For example, a chat_fecha row gives 2. An unknown layout
            // falls back to 0.
            @Override
            public int getItemViewType(int position) {
                int capa = getItem(position).getLayout();
                for (int i = 0; i < _CAPAS.length; i++)
                    if (_CAPAS[i] == capa)
                        return i;
                return 0;
            }

            // A view is only inflated when no recycled one exists. The row binds its data itself,
            // and the search highlight is then applied to its chatMensaje text, if the row has
            // one.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IChatElementoModel elemento = getItem(position);
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(elemento.getLayout(), parent, false);
                elemento.setView(convertView, position);
                resaltar(convertView.findViewById(R.id.chatMensaje));
                return convertView;
            }
        };
        _lista = (ListView) findViewById(R.id.listaMensajesChat);
        _lista.setAdapter(adapter);
        _lista.setOnScrollListener(new ChatScrollListener(this));
        binding.pagingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollTo(adapter.getCount() - 1, 0);
            }
        });

        binding.messageInput.addTextChangedListener(new ChatTextWatcher(this));
        findViewById(R.id.chatBotonEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
        findViewById(R.id.chatBotonEmoticonos).setOnClickListener(new EmojiToggleClickListener(this));
        findViewById(R.id.chatBotonBorrar).setOnClickListener(new BackspaceClickListener(this));
        // Keeps the largest height ever measured. Opening the keyboard shrinks the area, so the
        // maximum stays at the height without the keyboard.
        binding.inputArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                keyboardHeight = Math.max(keyboardHeight, binding.inputArea.getHeight());
            }
        });

        _sincronizador = new Sincronizador(_conversacion);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this contact as the open chat until onPause clears it.
        ApplicationService.chatAbierto = contacto;

        Services.chat().setDelegadoNuevoMensaje(new IAction<MensajeChatModel>() {
            @Override
            public void Do(final MensajeChatModel mensaje) {
                // For a one-to-one chat the message must have no group and come from this contact;
                // for a group only idGrupo is checked. With contact 7, idGrupo 0 and idContacto 7
                // match, but idGrupo 3 with idContacto 7 does not.
                boolean esDeEsta = contacto.tipoGrupo == 0 ? mensaje.idGrupo == 0 && mensaje.idContacto == contacto.id : mensaje.idGrupo == contacto.id;
                if (!esDeEsta)
                    return;
                // The message is marked read here, and the list is only touched inside
                // runOnUiThread.
                Services.chat().MarcarMensajeLeido(mensaje.idMensaje);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ChatRefreshTask(Chat.this, false).run();
                        agregar(mensaje);
                    }
                });
            }
        });
        Services.chat().setDelegadoEscribiendo(new IAction<Integer>() {
            @Override
            public void Do(Integer idContacto) {
                // Typing notices are only acted on in one-to-one chats; groups ignore them.
                if (contacto.tipoGrupo == 0 && idContacto == contacto.id)
                    runOnUiThread(new ChatRefreshTask(Chat.this, true));
            }
        });
        // The server confirmation is tied to the local row by the timeStamp that enviar set.
        // Copying idMensaje into the row is what later lets the delivered delegate and agregar's
        // duplicate check find it.
        MensajeChatEnvioModel.setDelegadoEnviado(new IAction<MensajeChatEnvioModel>() {
            @Override
            public void Do(final MensajeChatEnvioModel enviado) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i) instanceof ChatElementoMiMensajeModel && ((ChatElementoMiMensajeModel) adapter.getItem(i)).timeStamp == enviado.timeStamp) {
                                ChatMensajeModel mensaje = ((ChatElementoMiMensajeModel) adapter.getItem(i)).getMensaje();
                                mensaje.mensajeId = enviado.idMensaje;
                                mensaje.horaUTC = enviado.momento;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Rows are matched by mensajeId, so only rows that already carry the server id are marked
        // as delivered.
        MensajeChatEnvioModel.setDelegadoEntregado(new IAction<Integer>() {
            @Override
            public void Do(final Integer idMensaje) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i) instanceof ChatElementoMiMensajeModel && ((ChatElementoMiMensajeModel) adapter.getItem(i)).getMensaje().mensajeId == idMensaje)
                                ((ChatElementoMiMensajeModel) adapter.getItem(i)).entregado = true;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Started after the delegates are set, so nothing the poller triggers arrives before they
        // are in place.
        _sincronizador.iniciar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: stops the poller, removes each delegate and clears the open chat.
        _sincronizador.parar();
        Services.chat().setDelegadoNuevoMensaje(null);
        Services.chat().setDelegadoEscribiendo(null);
        MensajeChatEnvioModel.setDelegadoEnviado(null);
        MensajeChatEnvioModel.setDelegadoEntregado(null);
        ApplicationService.chatAbierto = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pago hecho (24) o rechazado (25): se avisa y se recarga la conversación con el nuevo estado.
        if (requestCode == 23 && (resultCode == 24 || resultCode == 25)) {
            // The result code itself (24 or 25) is stored as the attachment type of the returned
            // message; messageId falls back to 0 when it is missing.
            LocalStorageServices.DatabaseService().actualizarTipoAdjuntoMensaje(data.getIntExtra("messageId", 0), resultCode);
            mostrarAvisoPagoPagado(this, resultCode);
            // Loads from offset 0 and rebuilds the whole list through cargaInicial, so the changed
            // attachment is redrawn.
            LocalStorageServices.chat().cargarMensajesAsync(this, _conversacion, 0, new IAction<ListaMensajesModel>() {
                @Override
                public void Do(ListaMensajesModel lista) {
                    cargaInicial(lista);
                }
            });
        }
    }

    // Envía el texto escrito a la conversación y lo muestra hasta que el servidor lo confirma.
    private void enviar() {
        // Emoticon images are turned back into text before trimming, and text made only of blanks
        // is not sent.
        String texto = extractText(binding.messageInput.getText()).trim();
        if (texto.length() == 0)
            return;
        MensajeChatEnvioModel mensaje = new MensajeChatEnvioModel();
        mensaje.mensaje = texto;
        // This local clock value is the key that the sent delegate uses to find this row again.
        mensaje.timeStamp = new Date().getTime();
        mensaje.momento = ApplicationService.getNow();
        // A one-to-one message lists the contact in destinos; a group message sets idGrupo
        // instead.
        if (_conversacion.tipoInterlocutor == 0)
            mensaje.destinos.add(contacto.id);
        else
            mensaje.idGrupo = contacto.id;
        Services.chat().enviar(mensaje, _conversacion);

        // Shown straight away as one of our own rows (the MensajeChatEnvioModel branch of fila),
        // before the server confirms it.
        agregar(mensaje);
        binding.messageInput.setText("");
        scrollTo(adapter.getCount() - 1, 0);
    }

    /**
     * Rebuilds the list from a loaded page. progressItem and _ultimaFecha are reset, so agregar
     * appends at the end and the first message gets a date row.
     */
    private void cargaInicial(ListaMensajesModel lista) {
        adapter.clear();
        progressItem = null;
        _ultimaFecha = null;
        // The button for older messages goes first and only when the page reports more.
        if (lista.hayMas)
            adapter.add(new ChatElementoBotonAnterioresModel(new Anteriores()));
        boolean noLeidos = false;
        pendingItems.clear();
        for (MensajeChatModel mensaje : lista.mensajes) {
            // One unread marker goes before the first received message with leido 0. Our own
            // outgoing messages never place it.
            if (!noLeidos && mensaje.leido == 0 && !(mensaje instanceof MensajeChatEnvioModel)) {
                noLeidos = true;
                adapter.add(new ChatElementoNoLeidosModel());
            }
            agregar(mensaje);
        }
        // Passes the index of the last pending answer request, or -1 when there is none (0 - 1).
        runOnUiThread(new ChatButtonUpdater(this, pendingItems.size() - 1));
        // The hint shows only for a conversation with no messages.
        binding.hintView.setVisibility(lista.mensajes.isEmpty() ? View.VISIBLE : View.GONE);
        scrollTo(adapter.getCount() - 1, 0);
    }

    // Añade un mensaje al final (antes de la fila "escribiendo"), con su fecha si cambia el día; un
    // mensaje o evento ya mostrado no se repite.
    private void agregar(MensajeChatModel mensaje) {
        // Only messages with a non-zero id are checked for duplicates. The check covers message
        // rows by mensajeId and event rows by idMensaje, so a message that arrives from both the
        // delegate and the poller shows once.
        if (mensaje.idMensaje != 0)
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i) instanceof ChatElementoMensajeModel && ((ChatElementoMensajeModel) adapter.getItem(i)).getMensaje().mensajeId == mensaje.idMensaje
                        || adapter.getItem(i) instanceof ChatElementoEventoModel && ((ChatElementoEventoModel) adapter.getItem(i)).getMensaje().idMensaje == mensaje.idMensaje)
                    return;
        binding.hintView.setVisibility(View.GONE);
        // Inserts in front of the typing row when it is shown; getPosition gives -1 when it is
        // absent, and the message then goes at the end.
        int posicion = adapter.getPosition(progressItem);
        if (posicion < 0)
            posicion = adapter.getCount();
        // A message without momento gets no date row and leaves _ultimaFecha unchanged. After a
        // date row, posicion++ puts the message right behind it.
        if (mensaje.momento != null && (_ultimaFecha == null || !ApplicationService.isSameDay(_ultimaFecha, mensaje.momento)))
            adapter.insert(new ChatElementoFechaModel(mensaje.momento), posicion++);
        if (mensaje.momento != null)
            _ultimaFecha = mensaje.momento;
        IChatElementoModel fila = fila(mensaje);
        adapter.insert(fila, posicion);
        // A received message that asks for an answer also goes to the request button, loaded or new.
        if (fila instanceof ChatElementoSuMensajeModel && (mensaje.adjunto instanceof AdjuntoRespuestaModel || mensaje.adjunto instanceof AdjuntoImagenRespuestaModel)) {
            pendingItems.add((ChatElementoMensajeModel) fila);
            // Runs directly with the index of the item just added.
            new ChatButtonUpdater(this, pendingItems.size() - 1).run();
        }
    }

    /**
     * Event messages become event rows, outgoing messages become our own rows carrying their
     * timeStamp, and anything else is shown as received.
     */
    private IChatElementoModel fila(MensajeChatModel mensaje) {
        if (mensaje instanceof MensajeChatEventoModel)
            return new ChatElementoEventoModel(mensaje);
        if (mensaje instanceof MensajeChatEnvioModel) {
            ChatElementoMiMensajeModel mio = new ChatElementoMiMensajeModel(new ChatMensajeModel(mensaje), this);
            mio.timeStamp = ((MensajeChatEnvioModel) mensaje).timeStamp;
            return mio;
        }
        return new ChatElementoSuMensajeModel(new ChatMensajeModel(mensaje), this);
    }

    // Marks the current search text in a message row.
    private void resaltar(View vista) {
        // No search active, or the row has no chatMensaje TextView.
        if (_resaltado == null || !(vista instanceof TextView))
            return;
        TextView texto = (TextView) vista;
        SpannableString resaltado = new SpannableString(texto.getText());
        String plano = resaltado.toString().toLowerCase();
        // Both sides are lowercased, and each search resumes after the previous match, so matches
        // never overlap: "aa" in "aaaa" marks positions 0 and 2.
        for (int i = plano.indexOf(_resaltado); i >= 0; i = plano.indexOf(_resaltado, i + _resaltado.length()))
            resaltado.setSpan(new BackgroundColorSpan(ContextCompat.getColor(this, R.color.chatResaltado)), i, i + _resaltado.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setText(resaltado);
    }

    public void scrollTo(int posicion, int desplazamiento) {
        // Puts that row desplazamiento pixels below the top of the list.
        _lista.setSelectionFromTop(posicion, desplazamiento);
    }

    /**
     * Counts the messages of the conversation that contain the text and shows the last one.
     */
    public static void searchMessages(Chat chat, String texto) {
        // Lowercased on both sides, and only message rows are counted, not date, event or marker
        // rows.
        String buscado = texto.toLowerCase();
        int encontrados = 0, ultimo = -1;
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            IChatElementoModel fila = chat.adapter.getItem(i);
            if (fila instanceof ChatElementoMensajeModel && ((ChatElementoMensajeModel) fila).getMensaje().mensajeTextoPlano().toLowerCase().contains(buscado)) {
                encontrados++;
                ultimo = i;
            }
        }
        chat.binding.searchResults.setText(chat.getString(R.string.chatResultadosBusqueda, encontrados));
        // Jumps to the last match; with matches at rows 3 and 9 the count is 2 and the list goes
        // to row 9. Without a match the list does not move.
        if (ultimo >= 0)
            chat.scrollTo(ultimo, 0);
    }

    public static void highlightMatches(Chat chat, String texto) {
        // Redrawing makes getView run resaltar on the visible rows with the new text.
        chat._resaltado = texto.toLowerCase();
        chat.adapter.notifyDataSetChanged();
    }

    public static void clearSearch(Chat chat) {
        chat._resaltado = null;
        // With _resaltado null, resaltar leaves redrawn rows unmarked.
        chat.adapter.notifyDataSetChanged();
    }

    /**
     * The typed text with each emoticon image turned back into its emoticon text.
     */
    public static String extractText(final Editable texto) {
        StringBuilder resultado = new StringBuilder(texto.toString());
        ImageSpan[] imagenes = texto.getSpans(0, texto.length(), ImageSpan.class);
        // De atrás hacia delante, para que las posiciones que faltan no cambien.
        Arrays.sort(imagenes, new Comparator<ImageSpan>() {
            @Override
            public int compare(ImageSpan a, ImageSpan b) {
                return texto.getSpanStart(b) - texto.getSpanStart(a);
            }
        });
        // For example, with one-character images at 2 and 5 each replaced by two characters,
        // replacing 5 first keeps index 2 right in resultado.
        for (ImageSpan imagen : imagenes) {
            // A null source counts as empty. The unicode text is used when the lookup finds one,
            // and otherwise the image's source text is put back.
            String fuente = imagen.getSource() == null ? "" : imagen.getSource();
            String unicode = LocalStorageServices.emoticonos().getUnicodeFromPath(fuente);
            resultado.replace(texto.getSpanStart(imagen), texto.getSpanEnd(imagen), unicode != null ? unicode : fuente);
        }
        return resultado.toString();
    }

    /**
     * Shows (1) or hides the emoticon panel; its grid is filled the first time it is shown.
     */
    public static void updatePanel(final Chat chat, int estado) {
        chat.binding.emojiPanel.setVisibility(estado == 1 ? View.VISIBLE : View.GONE);
        GridView rejilla = (GridView) chat.findViewById(R.id.chatGridEmoticonos);
        // The grid adapter is built only on the first show; later shows reuse it.
        if (estado != 1 || rejilla.getAdapter() != null)
            return;
        rejilla.setAdapter(new ArrayAdapter<String>(chat, 0, LocalStorageServices.emoticonos().getPaths()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = chat.getLayoutInflater().inflate(R.layout.elemento_grid_emoticonos, parent, false);
                ((ImageView) convertView.findViewById(R.id.imagenEmoticono)).setImageDrawable(LocalStorageServices.emoticonos().getDrawableByPath(getItem(position), 35));
                return convertView;
            }
        });
        rejilla.setOnItemClickListener(new EmojiItemClickListener(chat, LocalStorageServices.emoticonos().getNombres()));
    }

    // Carga los mensajes anteriores al primero mostrado y los pone delante.
    private class Anteriores implements IAction<Void> {
        @Override
        public void Do(Void nada) {
            // Takes the id of the first message row with a non-zero id, scanning from the top. It
            // stays 0 when there is none.
            int primero = 0;
            for (int i = 0; i < adapter.getCount() && primero == 0; i++)
                if (adapter.getItem(i) instanceof ChatElementoMensajeModel)
                    primero = ((ChatElementoMensajeModel) adapter.getItem(i)).getMensaje().mensajeId;
            LocalStorageServices.chat().cargarMensajesAsync(Chat.this, _conversacion, primero, new IAction<ListaMensajesModel>() {
                @Override
                public void Do(ListaMensajesModel lista) {
                    // Row 0 is the button that was pressed, since it is always inserted first.
                    adapter.remove(adapter.getItem(0));
                    int posicion = 0;
                    Date anterior = null;
                    // A new button goes on top only when there are still older pages.
                    if (lista.hayMas)
                        adapter.insert(new ChatElementoBotonAnterioresModel(new Anteriores()), posicion++);
                    for (MensajeChatModel mensaje : lista.mensajes) {
                        // A date row goes in at each change of day inside the page, and always
                        // before its first message.
                        if (anterior == null || !ApplicationService.isSameDay(anterior, mensaje.momento))
                            adapter.insert(new ChatElementoFechaModel(mensaje.momento), posicion++);
                        anterior = mensaje.momento;
                        adapter.insert(fila(mensaje), posicion++);
                    }
                    // La fecha que ya encabezaba la lista sobra si es del mismo día.
                    if (anterior != null && posicion < adapter.getCount() && adapter.getItem(posicion) instanceof ChatElementoFechaModel
                            && ApplicationService.isSameDay(anterior, ((ChatElementoFechaModel) adapter.getItem(posicion)).getFecha()))
                        adapter.remove(adapter.getItem(posicion));
                    // posicion now points at the first row that was already on screen, so the view
                    // stays where the user was reading.
                    scrollTo(posicion, 0);
                }
            });
        }
    }

    /**
     * Polls every 5 s: sends the outbox and downloads new messages, which reach the list through
     * the new-message delegate. The "typing" row goes away 6 s after the last typing notice.
     */
    class Sincronizador extends ChatSincronizador {
        public Sincronizador(ConversacionModel conversacion) {
            // Full loads from the base class rebuild the list through cargaInicial.
            super(Chat.this, conversacion, new IAction<ListaMensajesModel>() {
                @Override
                public void Do(ListaMensajesModel lista) {
                    cargaInicial(lista);
                }
            });
        }

        @Override
        protected int getIntervalo() {
            return 5 * 1000;
        }

        @Override
        protected int getIntervaloGetMensajes() {
            return 5 * 1000;
        }

        @Override
        protected void onRecibido(MensajeChatModel mensaje) {
            // Goes through agregar, whose id check drops a message that the new-message delegate
            // already added.
            agregar(mensaje);
        }

        @Override
        protected void onEscribiendoChanged(boolean escribiendo) {
            // Removes the typing row only when it is shown and at least 6000 ms have passed since
            // the last notice. A notice at t keeps the row at t+5000 and lets it go at t+6000.
            if (!escribiendo && getEscribiendo() && new Date().getTime() - lastTypingReceivedTime >= 6000)
                new ChatRefreshTask(Chat.this, false).run();
        }

        @Override
        protected boolean getEscribiendo() {
            // The typing row counts as shown only while progressItem is in the adapter.
            return adapter.getPosition(progressItem) >= 0;
        }
    }

    /**
     * Tells the user the state of a payment request: 24 paid, 25 rejected.
     */
    // Conversation opened from the contact list.
    public static ContactoModel contacto;
    // Set when a paid card could not be verified, so the new card was not stored.
    public static boolean verificationFailed;

    /**
     * Any estado other than 24 shows the rejected message; the only button just closes the dialog.
     */
    public static void mostrarAvisoPagoPagado(Context contexto, int estado) {
        new AlertDialog.Builder(contexto)
                .setMessage(estado == 24 ? R.string.avisoPagoPagado : R.string.avisoPagoRechazado)
                .setPositiveButton(R.string.aceptar, null)
                .show();
    }
}

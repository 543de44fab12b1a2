package com.QuariMex.tokappschool;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoImagenRespuestaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.AdjuntoRespuestaModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.payment.AnswerListAdapter;
import app.payment.CheckboxAnswerAdapter;

import ui.BaseActivity;

/**
 * Answers a question message. The chat row sets mensaje, contexto and holder before starting
 * this screen; the answer goes to the server with Services.chat().enviarRespuesta.
 * A question with options (type 20 uri, type 21 "responder": {"opciones":[...], "multiple":bool},
 * "?otraresp?" among the options for a free answer) shows them as a list; the list's "other"
 * item opens this screen again with contexto set to the list screen, and that one takes text.
 */
public class ResponderMensaje extends BaseActivity {
    public static ChatMensajeModel mensaje;
    public static Context contexto;
    public static ChatElementoMensajeModel.Holder holder;

    private CheckboxAnswerAdapter multiples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.responder_mensaje);

        final EditText respuesta = (EditText) findViewById(R.id.textoRespuesta);
        final Button enviar = (Button) findViewById(R.id.botonEnviarRespuesta);
        JSONObject pregunta = contexto instanceof ResponderMensaje ? null : pregunta(mensaje);
        if (pregunta != null) {
            JSONArray lista = pregunta.optJSONArray("opciones");
            ArrayList<String> opciones = new ArrayList<>();
            String otra = null;
            for (int i = 0; i < lista.length(); i++) {
                if (lista.optString(i).contains("?otraresp?"))
                    otra = lista.optString(i);
                else
                    opciones.add(lista.optString(i));
            }
            RecyclerView vista = new RecyclerView(this);
            vista.setLayoutManager(new LinearLayoutManager(this));
            ((ViewGroup) respuesta.getParent()).addView(vista, 0);
            respuesta.setVisibility(View.GONE);
            if (pregunta.optBoolean("multiple")) {
                multiples = new CheckboxAnswerAdapter(this, holder, mensaje, opciones, false, null, otra);
                vista.setAdapter(multiples);
            } else {
                if (otra != null)
                    opciones.add(otra);
                vista.setAdapter(new AnswerListAdapter(this, holder, mensaje, opciones, false));
                enviar.setVisibility(View.GONE);
            }
        }
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> marcadas = multiples == null ? null : multiples.getSelectedAnswers();
                String texto = multiples == null ? respuesta.getText().toString().trim() : marcadas == null ? "" : TextUtils.join(", ", marcadas);
                if (texto.length() == 0)
                    return;
                enviar(texto);
            }
        });
    }

    /** The options of a question message, or null when it has none. */
    private static JSONObject pregunta(ChatMensajeModel mensaje) {
        String texto = null;
        if (mensaje.adjunto instanceof AdjuntoRespuestaModel)
            texto = ((AdjuntoRespuestaModel) mensaje.adjunto).uri;
        else if (mensaje.adjunto instanceof AdjuntoImagenRespuestaModel)
            texto = ((AdjuntoImagenRespuestaModel) mensaje.adjunto).responder;
        try {
            JSONObject pregunta = new JSONObject(texto);
            return pregunta.optJSONArray("opciones") != null ? pregunta : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends texto as the answer. Once the server takes it, this screen closes, and so does the
     * list screen that opened it for a free answer.
     */
    public void enviar(String texto) {
        final Button enviar = (Button) findViewById(R.id.botonEnviarRespuesta);
        enviar.setEnabled(false);
        Services.chat().enviarRespuesta(mensaje, texto, new IAction<Boolean>() {
            @Override
            public void Do(final Boolean correcto) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (correcto) {
                            finish();
                            if (contexto instanceof ResponderMensaje)
                                ((ResponderMensaje) contexto).finish();
                        } else {
                            enviar.setEnabled(true);
                            Toast.makeText(ResponderMensaje.this, R.string.errorEnviarRespuesta, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}

package com.QuariMex.tokappschool;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Model.ChatMensajeModel;

/**
 * Answers a question message. The chat row sets mensaje, contexto and holder before starting
 * this screen; the answer goes to the server with Services.chat().enviarRespuesta.
 */
public class ResponderMensaje extends AppCompatActivity {
    public static ChatMensajeModel mensaje;
    public static Context contexto;
    public static ChatElementoMensajeModel.Holder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.responder_mensaje);

        final EditText respuesta = (EditText) findViewById(R.id.textoRespuesta);
        final Button enviar = (Button) findViewById(R.id.botonEnviarRespuesta);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String texto = respuesta.getText().toString().trim();
                if (texto.length() == 0)
                    return;
                enviar.setEnabled(false);
                Services.chat().enviarRespuesta(mensaje, texto, new IAction<Boolean>() {
                    @Override
                    public void Do(final Boolean correcto) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (correcto) {
                                    finish();
                                } else {
                                    enviar.setEnabled(true);
                                    Toast.makeText(ResponderMensaje.this, R.string.errorEnviarRespuesta, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}

package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Tells the user the payment was rejected. Started for a result by the chat rows (extra
 * "mensaje_id", whose payment message is marked as rejected) and by RealizarPago (also
 * "operacion", which is rejected on the server); it always answers result 25 with "messageId".
 */
public class PagoRechazado extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pago_rechazado);

        int idMensaje = getIntent().getIntExtra("mensaje_id", 0);
        if (idMensaje != 0)
            LocalStorageServices.DatabaseService().marcarMensajePagoComoCancelado(idMensaje);
        final String operacion = getIntent().getStringExtra("operacion");
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebServiceServices.Web().updateOperation(operacion, null);
            }
        }).start();

        Intent resultado = new Intent();
        resultado.putExtra("messageId", idMensaje);
        setResult(25, resultado);

        findViewById(R.id.botonCerrarPagoRechazado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

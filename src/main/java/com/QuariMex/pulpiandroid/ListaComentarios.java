package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Modelo.ComentarioModel;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;

import ui.BaseActivity;

/**
 * All the comments of a place: author, text and, when it has one, the comment's image.
 * The place screen sets comentarios before starting this screen.
 */
public class ListaComentarios extends BaseActivity {
    public static ArrayList<ComentarioModel> comentarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.comentarios);
        ListView lista = new ListView(this);
        setContentView(lista);
        lista.setAdapter(new ArrayAdapter<ComentarioModel>(this, 0, comentarios) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are not reused, so an image that arrives late lands in its own row.
                View fila = getLayoutInflater().inflate(R.layout.lista_comentarios_fila, parent, false);
                ComentarioModel comentario = getItem(position);
                ((TextView) fila.findViewById(R.id.comentarioAutor)).setText(comentario.nombreCreador);
                ((TextView) fila.findViewById(R.id.comentarioTexto)).setText(comentario.texto);
                ImageView imagen = (ImageView) fila.findViewById(R.id.comentarioImagen);
                comentario.cargarImagen(new ImageLoadCallback(new CommentHolder(ListaComentarios.this), imagen));
                return fila;
            }
        });
    }

    /** What an image callback needs of the screen it shows on. */
    public static final class CommentHolder {
        public final Activity owner;

        public CommentHolder(Activity owner) {
            this.owner = owner;
        }
    }
}

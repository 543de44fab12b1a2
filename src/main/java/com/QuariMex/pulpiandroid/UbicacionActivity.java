/*
 * Reads the place from the static datosUbicacion. It fills name, address and description, adds a
 * map button when there is a position, and sets the rating stars. It then starts asynchronous
 * loads: comments for any place, the company for an offer, and the offers for a company. Those
 * callbacks receive this activity and read its ubicacion and binding, and ContentHolder moves
 * results onto the UI thread. Picking one of a company's offers opens another instance of this
 * same activity by replacing datosUbicacion before starting it.
 */
package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.ComentarioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.EmpresaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.OfertaModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;

import listeners.OffersCallback;

import ui.BaseActivity;

/**
 * Shows a place (company or offer): name, address, description and a button to its map, its
 * rating (the server's puntuacion is out of 10, the stars out of 5) with a button to rate it, and
 * its first comment. An offer also shows its company; a company shows its first offer.
 * The chat rows set datosUbicacion before starting this screen.
 */
public class UbicacionActivity extends BaseActivity {
    /**
     * Must be non-null when the screen starts, because onCreate reads its nombre at once.
     */
    public static UbicacionModel datosUbicacion;

    /** The place on this screen (datosUbicacion is replaced when another place is opened). */
    public UbicacionModel ubicacion;
    /** The same place; the offer's company section reads it as an OfertaModel. */
    public UbicacionModel contentItem;
    /** Offers and companies share one layout, so both bindings are the same views. */
    private UbicacionBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ubicacion_activity);

        // Copied to a final local so that the map listener and this screen keep this place even
        // after datosUbicacion is replaced for another screen.
        final UbicacionModel ubicacion = datosUbicacion;
        setTitle(ubicacion.nombre);
        ((TextView) findViewById(R.id.ubicacionNombre)).setText(ubicacion.nombre);
        ((TextView) findViewById(R.id.ubicacionDireccion)).setText(ubicacion.direccion);
        ((TextView) findViewById(R.id.ubicacionDescripcion)).setText(ubicacion.descripcion);

        Button mapa = (Button) findViewById(R.id.ubicacionBotonMapa);
        // Without a position there is nothing to open, so the button is removed from the layout
        // rather than disabled.
        if (ubicacion.posicion == null) {
            mapa.setVisibility(View.GONE);
        } else {
            mapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneServices.geo().abrirMapa(ubicacion.posicion, UbicacionActivity.this);
                }
            });
        }

        // These fields and the binding are set before ContentHolder is built below, because its
        // constructor copies owner.ubicacion and both bindings; in the other order it would
        // capture nulls.
        this.ubicacion = ubicacion;
        this.contentItem = ubicacion;
        binding = new UbicacionBinding(this);
        // Maps the score out of 10 onto 5 stars; a puntuacion of 7 shows 3.5 stars.
        binding.ratingBar.setRating(ubicacion.puntuacion / 2.0F);
        findViewById(R.id.ubicacionBotonValorar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarValorar();
            }
        });
        // The comments come back through ContentHolder, which posts the view update to the UI
        // thread.
        ubicacion.getComentariosAsync(new ContentHolder(this));
        if (ubicacion instanceof OfertaModel) {
            // The company section's loading view is shown before the request, and the holder is
            // handed to the callback that receives the company.
            UbicacionViewHolder holder = new UbicacionViewHolder(this);
            holder.loadingView.setVisibility(View.VISIBLE);
            ((OfertaModel) ubicacion).getEmpresaAsync(new UbicacionDataCallback(this, holder));
        } else if (ubicacion instanceof EmpresaModel) {
            ((EmpresaModel) ubicacion).getOfertasEmpresaAsync(new OffersCallback(this));
        }
    }

    /**
     * Both getters return the same object, so a callback that updates the primary binding also
     * updates the secondary one.
     */
    public UbicacionBinding getPrimaryBinding() {
        return binding;
    }

    public UbicacionBinding getSecondaryBinding() {
        return binding;
    }

    /** Asks for 0 to 5 stars; RatingSubmitListener sends them. */
    private void mostrarValorar() {
        // Five stars in half steps allow 0 to 5 in steps of 0.5, the same granularity the screen
        // shows for the stored score.
        RatingBar estrellas = new RatingBar(this);
        estrellas.setNumStars(5);
        estrellas.setStepSize(0.5F);
        Button enviar = new Button(this);
        enviar.setText(R.string.enviarValoracion);
        LinearLayout vista = new LinearLayout(this);
        vista.setOrientation(LinearLayout.VERTICAL);
        vista.addView(estrellas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vista.addView(enviar);
        // The dialog is created before the send listener so that it can be handed to
        // RatingSubmitListener along with the stars.
        AlertDialog dialogo = new AlertDialog.Builder(this).setTitle(R.string.valorarUbicacion).setView(vista).create();
        enviar.setOnClickListener(new RatingSubmitListener(this, dialogo, estrellas));
        dialogo.show();
    }

    /** Shows the first comment of the place, or that it has none. */
    public static void updateContent(UbicacionActivity owner, View contentView, UbicacionModel ubicacion) {
        // A null or empty list shows the sinComentarios text; otherwise the first comment shows as
        // creator and text, so creator "X" and text "Y" give "X: Y". contentView must be a
        // TextView for the cast.
        ArrayList<ComentarioModel> comentarios = ubicacion.getComentarios();
        ((TextView) contentView).setText(comentarios == null || comentarios.isEmpty() ? owner.getString(R.string.sinComentarios)
                : comentarios.get(0).nombreCreador + ": " + comentarios.get(0).texto);
    }

    /** The rating, comment and offer views of the place. */
    public static final class UbicacionBinding {
        /**
         * Looked up once from the activity's current layout, so ubicacion_activity must already be
         * set, or the lookups return null.
         */
        public final View headerLayout, contentView, moreButton, ratingLayout, resultsLayout, resultCard, detailButton;
        public final RatingBar ratingBar;

        public UbicacionBinding(Activity activity) {
            headerLayout = activity.findViewById(R.id.ubicacionComentariosCabecera);
            contentView = activity.findViewById(R.id.ubicacionComentario);
            moreButton = activity.findViewById(R.id.ubicacionMasComentarios);
            ratingLayout = activity.findViewById(R.id.ubicacionPuntuacion);
            ratingBar = (RatingBar) activity.findViewById(R.id.ubicacionEstrellas);
            resultsLayout = activity.findViewById(R.id.ubicacionResultados);
            resultCard = activity.findViewById(R.id.ubicacionResultado);
            detailButton = activity.findViewById(R.id.ubicacionVerOfertas);
        }
    }

    /** The company section of an offer. */
    public static final class UbicacionViewHolder {
        /**
         * Same rule as the binding: built after setContentView, each view found by its id in the
         * company section.
         */
        public final View loadingView, contentView, infoLayout, webButton;
        public final TextView addressText, descText;
        public final ImageView logoImage;

        public UbicacionViewHolder(Activity activity) {
            loadingView = activity.findViewById(R.id.ubicacionEmpresaCargando);
            contentView = activity.findViewById(R.id.ubicacionEmpresa);
            infoLayout = activity.findViewById(R.id.ubicacionEmpresaInfo);
            addressText = (TextView) activity.findViewById(R.id.ubicacionEmpresaDireccion);
            descText = (TextView) activity.findViewById(R.id.ubicacionEmpresaDescripcion);
            webButton = activity.findViewById(R.id.ubicacionEmpresaWeb);
            logoImage = (ImageView) activity.findViewById(R.id.ubicacionEmpresaLogo);
        }
    }

    /** Receives the comments of the place and shows them on the UI thread. */
    public static final class ContentHolder implements IAction<ArrayList<ComentarioModel>> {
        public final UbicacionActivity owner;
        public final UbicacionModel ubicacion;
        public final UbicacionBinding primaryBinding, secondaryBinding;

        /**
         * Takes a snapshot of the owner's place and bindings when it is constructed, so it must be
         * built after those fields are set in onCreate.
         */
        public ContentHolder(UbicacionActivity owner) {
            this.owner = owner;
            this.ubicacion = owner.ubicacion;
            this.primaryBinding = owner.getPrimaryBinding();
            this.secondaryBinding = owner.getSecondaryBinding();
        }

        @Override
        public void Do(ArrayList<ComentarioModel> comentarios) {
            // Do may be called off the UI thread, so the update runs through runOnUiThread with
            // this holder and the list.
            owner.runOnUiThread(new ContentVisibilityUpdater(this, comentarios));
        }
    }

    /** Opens the list of all the comments. */
    public final class ContentListClickListener implements View.OnClickListener {
        private final ArrayList comentarios;

        public ContentListClickListener(ArrayList comentarios) {
            this.comentarios = comentarios;
        }

        @Override
        public void onClick(View v) {
            // ListaComentarios reads the list from this static field, so it is set before that
            // screen starts.
            ListaComentarios.comentarios = comentarios;
            startActivity(new Intent(UbicacionActivity.this, ListaComentarios.class));
        }
    }

    /** Lists the company's offers; the one picked opens on this screen. */
    public final class ResultsClickListener implements View.OnClickListener {
        private final ArrayList ofertas;

        public ResultsClickListener(ArrayList ofertas) {
            this.ofertas = ofertas;
        }

        @Override
        public void onClick(View v) {
            // Names are built in list order so that the picked index which maps straight back to
            // ofertas.
            String[] nombres = new String[ofertas.size()];
            for (int i = 0; i < nombres.length; i++) {
                nombres[i] = ((UbicacionModel) ofertas.get(i)).nombre;
            }
            new AlertDialog.Builder(UbicacionActivity.this).setTitle(R.string.ofertasEmpresa).setItems(nombres, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picked offer replaces the static hand-off and a new instance of this
                    // screen is stacked on top; for example, the second item opens ofertas.get(1).
                    // The current screen keeps its own place.
                    datosUbicacion = (UbicacionModel) ofertas.get(which);
                    startActivity(new Intent(UbicacionActivity.this, UbicacionActivity.class));
                }
            }).show();
        }
    }
}

package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.RecyclerViewClickListener;
import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.HistoricoPagos;
import com.QuariMex.pulpiandroid.NuevaTarjetaActivity;
import com.QuariMex.pulpiandroid.RealizarPago;
import com.QuariMex.tokapp.R;

import java.util.ArrayList;
import java.util.List;

//Este es el adaptador de tarjetas de pago (RecyclerView) el cual crea la interfaz y el manejo de las tarjetas de credito.
public class RVAdapter extends RecyclerView.Adapter<RVAdapter.CardViewHolder> {

    /**
     * These are the values stored in CardViewHolder.cardState.
     */
    public static final int POSICION_DELANTERA = 0;
    public static final int POSICION_TRASERA = 1;
    //Esta es la lista donde se almacenaran las vistas de las tarjetas.
    private List<CardViewHolder> vistasTarjetas;
    //Este es el contexto de Android.
    private Context _context;
    //Esta es la lista de las tarjetas
    private List<TarjetaCredito> tarjetas;
    private final RecyclerView.Adapter<CardViewHolder> adapter = this;
    //Indicador de que se debe mostrar o no el boton para modificar las tarjetas.
    public boolean mostrarBotonOpcionesEnTarjetas = false;

    //Escuchadora para cuando damos clic en el adaptador.
    private RecyclerViewClickListener _itemClickListener;

    //Esta es la clase que creara la vista de la lista de tarjetas en el adaptador.
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //Elementos de la vista.
        CardView cv;
        TextView digitos;
        TextView nombre;
        TextView banco;
        Button agregarTarjeta;
        Button borrarTarjeta;
        Button botonGuardarTarjeta;
        Button botonPredeterminada;
        Button botonAjustes;
        AppCompatImageView backgroundDelantero;
        RelativeLayout frontal, trasera;
        TextView textoPredeterminada;
        TextView textoPredeterminadaTrasera;

        //Aqui guardaremos la cara de la tarjeta que se muestra (delantera o trasera).
        int cardState = RVAdapter.POSICION_DELANTERA;

        Context _adapterContext;

        //Aqui se crean los eventos para los botones y la escuchadora, la cual comunicara el clic puesto en la tarjeta al adaptador.
        public CardViewHolder(final View itemView) {
            super(itemView);
            _adapterContext = itemView.getContext();
            cv = (CardView) itemView.findViewById(R.id.cv);
            digitos = (TextView) itemView.findViewById(R.id.texto_digitos_tarjeta);
            nombre = (TextView) itemView.findViewById(R.id.texto_nombre_tarjeta);
            banco = (TextView) itemView.findViewById(R.id.nombreBanco);

            agregarTarjeta = (Button) itemView.findViewById(R.id.botonAgregarTarjeta);
            borrarTarjeta = (Button) itemView.findViewById(R.id.botonBorrarTarjeta);
            botonGuardarTarjeta = (Button) itemView.findViewById(R.id.botonGuardarTarjeta);
            botonPredeterminada = (Button) itemView.findViewById(R.id.botonTarjetaPredeterminada);
            botonAjustes = (Button) itemView.findViewById(R.id.botonAjustes);
            backgroundDelantero = (AppCompatImageView) itemView.findViewById(R.id.backgroundDelantero);


            //Cuando damos clic se abrira el chat de ayuda.
            agregarTarjeta.setOnClickListener(
                    new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Ayuda.botones = false;
                            // Casts the adapter's context to RealizarPago, so the add-card button
                            // only works when the adapter was built from that activity.
                            Ayuda.Show((RealizarPago)_context, ChatElementoMensajeModel.urlCompuesta);
                            ((RealizarPago)_context).finish();
                        }
                    }
            );

            frontal = (RelativeLayout) itemView.findViewById(R.id.layoutDelantero);
            trasera = (RelativeLayout) itemView.findViewById(R.id.layoutTrasero);
            textoPredeterminada = (TextView) itemView.findViewById(R.id.texto_predeterminada);
            textoPredeterminadaTrasera = (TextView) itemView.findViewById(R.id.texto_predeterminada_trasero);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The instanceof check is also false for null, so clicks are ignored until a listener
            // is set. Clicks are also ignored while the back face is showing.
            if (_itemClickListener instanceof RecyclerViewClickListener && cardState == POSICION_DELANTERA) {

                int position = getLayoutPosition(); // gets item position
                _itemClickListener.recyclerViewListClicked(v, position);
            }
        }


        //Al seleccionar una tarjeta cambiaremos su color de fondo.
        public void marcarSeleccionado() {
            // setBackground only exists from API 16, so older devices need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                cv.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.fondo_tarjeta_seleccionada));
            } else {
                cv.setBackground(_context.getResources().getDrawable(R.drawable.fondo_tarjeta_seleccionada));
            }
        }

        //Si deseleccionamos cambiaremos su collor al color de fondo predeterminado.
        public void desmarcarSeleccionado() {
            if (Build.VERSION.SDK_INT < 16) {
                cv.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.fondo_tarjeta));
            } else {
                cv.setBackground(_context.getResources().getDrawable(R.drawable.fondo_tarjeta));
            }
        }
    }

    //Asignamos la escuchadora que recibira los clics en las tarjetas.
    public void setOnRecycleViewClickListener(RecyclerViewClickListener itemClickListener) {
        _itemClickListener = itemClickListener;
    }

    //Mapeamos el adaptador con los datos.
    public RVAdapter(Context context, List<TarjetaCredito> tarjetas, boolean mostrarAjustes) {
        // Each adapter keeps its own context, shared by its CardViewHolders.
        _context = context;
        this.mostrarBotonOpcionesEnTarjetas = mostrarAjustes;
        this.tarjetas = tarjetas;
        vistasTarjetas = new ArrayList<>();
    }

    //Devolvemos el numero de tarjetas a mostrar.
    @Override
    public int getItemCount() {
        return tarjetas.size();
    }

    //Este metodo infla la informacion en CardView sobre el adaptador
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adaptador_visor_tarjetas, viewGroup, false);
        final CardViewHolder vh = new CardViewHolder(v);
        // Holders are stored in creation order, and this list grows only when a new holder is
        // inflated. Holders are recycled, so holder i is not the view of card i: the card a holder
        // shows is the one at its adapter position.
        vistasTarjetas.add(vh);
        return vh;
    }

    //Este metodo aplica los elementos de la CardView a la tarjeta de credito actual.
    @Override
    public void onBindViewHolder(final CardViewHolder cardViewHolder, final int posicion) {

        TarjetaCredito tarjetaActual = tarjetas.get(posicion);
        final int idTarjeta = tarjetaActual.getId();
        // Links the card to the holder it is currently bound to.
        tarjetaActual.cardView = cardViewHolder;
        // A recycled holder may have been left on its back face; every card starts on the front.
        cardViewHolder.cardState = POSICION_DELANTERA;
        cardViewHolder.frontal.setAlpha(1f);
        cardViewHolder.frontal.setVisibility(View.VISIBLE);
        cardViewHolder.trasera.setVisibility(View.GONE);


        // Loaded through AppCompatResources so vector icons also inflate on older API levels.
        Drawable gear = getIcon(R.drawable.ic_preference_abanca);
        Drawable back = getIcon(R.drawable.ic_arrow_back_white);

        if (Build.VERSION.SDK_INT < 16) {
            cardViewHolder.botonAjustes.setBackgroundDrawable(gear);
            cardViewHolder.botonGuardarTarjeta.setBackgroundDrawable(back);
        } else {
            cardViewHolder.botonAjustes.setBackground(gear);
            cardViewHolder.botonGuardarTarjeta.setBackground(back);
        }

        // Listeners are reassigned on every bind, so a recycled holder's buttons act on the card
        // it is currently showing.
        cardViewHolder.botonAjustes.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                modificarTarjeta(cardViewHolder);
            }
        });

        cardViewHolder.botonGuardarTarjeta.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                verFrontalTarjeta(cardViewHolder, posicion);
            }
        });

        cardViewHolder.borrarTarjeta.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(_context, R.style.AppThemeDialogs);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle("Borrar tarjeta");
                dialog.setMessage("Esta acción es irreversible ¿Seguro que deseas borrar esta tarjeta?");
                dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicking the save button first runs verFrontalTarjeta, which sets
                        // cardState back to the front value and fades the back away, so the holder
                        // is not left showing its back face once the card is removed.
                        cardViewHolder.botonGuardarTarjeta.performClick();
                        borrarTarjetaPorPosicion(cardViewHolder, posicion);
                    }
                });
                dialog.setNegativeButton("No", null);
                dialog.show();
            }
        });

        //Si no es una tarjeta de agregar y tiene datos para mostrar . . .
        if (!tarjetaActual.esTarjetaNueva()) {
            cardViewHolder.nombre.setText(tarjetaActual.getDescripcion());
            cardViewHolder.banco.setText(tarjetaActual.getNombreBanco());
            cardViewHolder.digitos.setText("****  ****  ****  " + tarjetaActual.getDigitos());

            //Cambiamos las vistas de los elementos para mostrar los que son de la CardView, osea los de las tarjetas almacenadas.
            cardViewHolder.nombre.setVisibility(View.VISIBLE);
            cardViewHolder.banco.setVisibility(View.VISIBLE);
            cardViewHolder.digitos.setVisibility(View.VISIBLE);
            cardViewHolder.borrarTarjeta.setVisibility(View.VISIBLE);
            cardViewHolder.agregarTarjeta.setVisibility(View.GONE);
            cardViewHolder.botonAjustes.setVisibility(View.VISIBLE);
            cardViewHolder.backgroundDelantero.setVisibility(View.VISIBLE);

            //Esta notificacion es la notificacion que se mostrara cuando una tarjeta es predeterminada.
            if (tarjetaActual.isDefault()) {
                cardViewHolder.textoPredeterminada.setText(R.string.default_bank_card);
                cardViewHolder.textoPredeterminada.setVisibility(View.VISIBLE);
                cardViewHolder.textoPredeterminadaTrasera.setText(R.string.default_bank_card);
                cardViewHolder.textoPredeterminadaTrasera.setVisibility(View.VISIBLE);
            } else {
                cardViewHolder.textoPredeterminada.setText("");
                cardViewHolder.textoPredeterminada.setVisibility(View.GONE);
                cardViewHolder.textoPredeterminadaTrasera.setText("");
                cardViewHolder.textoPredeterminadaTrasera.setVisibility(View.GONE);
            }

        } else {
            //Cambiamos las vistas de los elementos para mostrar los que son de la CardView, osea los de las tarjetas a agregar.
            cardViewHolder.nombre.setVisibility(View.GONE);
            cardViewHolder.banco.setVisibility(View.GONE);
            cardViewHolder.digitos.setVisibility(View.GONE);
            cardViewHolder.borrarTarjeta.setVisibility(View.GONE);
            cardViewHolder.agregarTarjeta.setVisibility(View.VISIBLE);
            cardViewHolder.agregarTarjeta.setText("PAGAR CON OTRA TARJETA");
            cardViewHolder.textoPredeterminadaTrasera.setVisibility(View.GONE);
            cardViewHolder.textoPredeterminada.setVisibility(View.GONE);
            cardViewHolder.botonAjustes.setVisibility(View.GONE);
            cardViewHolder.backgroundDelantero.setVisibility(View.GONE);

        }

        //Luego de todo, ocultamos o mostramos el botón de ajustes segùn el indicador que hayamos puesto en la actividad donde abrimos este adaptador.
        if (!this.mostrarBotonOpcionesEnTarjetas)
            cardViewHolder.botonAjustes.setVisibility(View.GONE);


        //Ahora configuramos los botones de la CardView . . .
        //El boton de predeterminado abre la pantalla de edicion de esta tarjeta y cierra la actividad actual.
        cardViewHolder.botonPredeterminada.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static flags on NuevaTarjetaActivity are set before it is launched. The card id
                // goes in the extras under the key "tarjetaid".
                NuevaTarjetaActivity.editing = true;

                Bundle b = new Bundle();
                b.putInt("tarjetaid", idTarjeta);

                // Any context that is not HistoricoPagos is cast to RealizarPago further down, so
                // those are the only two hosts this button supports.
                if (_context instanceof HistoricoPagos) {
                    Intent i = new Intent(_context, NuevaTarjetaActivity.class);
                    i.putExtras(b);
                    _context.startActivity(i);
                    ((HistoricoPagos)_context).finish();
                } else {
                    NuevaTarjetaActivity.returnToHistory = true;
                    Intent i = new Intent(_context, NuevaTarjetaActivity.class);
                    i.putExtras(b);
                    _context.startActivity(i);
                    ((RealizarPago)_context).finish();
                }
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    private Drawable getIcon(int idIcono) {
        return AppCompatResources.getDrawable(_context, idIcono);
    }

    //<editor-fold desc="Animaciones de la tarjeta de credito">


    // Los siguientes metodos son los encargados de manipular las vistas de las tarjetas al ser animadas . . .
    // Se indican devde cual vista va a donde se va y que vistas se ocultaran y mostraran . . .
    // De esta manera logramos hacer parecer una interaccion varias vistas al mismo tiempo.

    //Este metodo animara la vista anterior a la trasera cuando se debe MODIFICAR la tarjeta.
    private void modificarTarjeta(final CardViewHolder cardViewHolder) {

        // Set before the animation starts, so taps on the card are ignored right away.
        cardViewHolder.cardState = POSICION_TRASERA;


        AnimatorSet animacionSaliendoDelante = (AnimatorSet) AnimatorInflater.loadAnimator(_context, R.animator.fade_out);
        animacionSaliendoDelante.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //Si la animaciòn empieza, mostramos la parte trasera de la CardView.
                cardViewHolder.trasera.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //Ocultamos la vista delantera.
                cardViewHolder.frontal.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animacionSaliendoDelante.setTarget(cardViewHolder.frontal);

        final AnimatorSet animacionEntrandoAtras = (AnimatorSet) AnimatorInflater.loadAnimator(_context, R.animator.fade_in);

        animacionEntrandoAtras.setTarget(cardViewHolder.trasera);

        //Cuando la vista delantera sea animada, le a;adiremos una segunda animaciòn para los elementos de la parte trasera.
        animacionEntrandoAtras.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cardViewHolder.trasera.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cardViewHolder.trasera.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });


        //Reproducimos las animaciones una detras de otra.
        AnimatorSet animSet = new AnimatorSet();
        // playSequentially starts the back fade-in only after the front fade-out has ended and
        // hidden the front.
        animSet.playSequentially(animacionSaliendoDelante, animacionEntrandoAtras);
        animSet.start();
    }

    //Este metodo animara la vista trasera a la delantera cuando se termina de modificar la tarjeta.
    private void verFrontalTarjeta(final CardViewHolder cardViewHolder, int posicion) {

        // Set before the animation starts, so card taps reach the listener again right away.
        cardViewHolder.cardState = POSICION_DELANTERA;


        final AnimatorSet animacionEntrandoAdelante = (AnimatorSet) AnimatorInflater.loadAnimator(_context, R.animator.fade_in);
        animacionEntrandoAdelante.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cardViewHolder.frontal.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animacionEntrandoAdelante.setTarget(cardViewHolder.frontal);

        AnimatorSet animacionSaliendoTrasera = (AnimatorSet) AnimatorInflater.loadAnimator(_context, R.animator.fade_out);
        animacionSaliendoTrasera.setTarget(cardViewHolder.trasera);

        //Cuando la vista trasera sea animada, le añadiremos una segunda animaciòn para los elementos de la parte delantera.
        animacionSaliendoTrasera.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //Ocultamos la vista trasera.
                cardViewHolder.trasera.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationStart(Animator animation) { }
        });


        //Reproducimos las animaciones una detras de otra.
        AnimatorSet animSet = new AnimatorSet();
        // The back fades out and is set to GONE before the front fades in.
        animSet.playSequentially(animacionSaliendoTrasera, animacionEntrandoAdelante);
        animSet.start();

    }

    //</editor-fold>

    //Ahora haremos los metodos para borra, seleccionar y cambiar de predeterminada las tarjetas.

    //<editor-fold desc="Encargada de borrar las tarjetas de la vista.">
    public void borrarTarjetaPorPosicion(CardViewHolder cardViewHolder, int posicion) {

        // The size check only covers an empty list. A position outside the list still throws.
        boolean existenTarjetas = tarjetas.size() > 0;

        if (existenTarjetas) {

            // The holders stay in vistasTarjetas: RecyclerView recycles them for the cards left.
            TarjetaCredito tarjetaActual = tarjetas.remove(posicion);
            boolean predeterminada = tarjetaActual.isDefault();
            // A database failure is only logged. The card is still gone from the list and from the
            // view.
            try {
                LocalStorageServices.DatabaseService().eliminarTarjeta(tarjetaActual.getId());

            } catch (Exception e) {
                Services.logger().registrarExcepcion(e);
            }

            //Refrescamos la lista de tarjetas.
            notifyDataSetChanged();
            notifyItemRemoved(posicion);

            // A deleted default card hands the default role to the first remaining card. For
            // example, deleting the default at position 2 of 4 makes position 0 the default.
            // Nothing is reassigned when the list becomes empty.
            if (predeterminada && tarjetas.size() > 0)
                cambiarTarjetaPorDefecto(0);
        }
    }

    //Con este metodo seleccionamos la tarjeta predeterminada.
    public void seleccionPorDefecto() {
        // Every card flagged as default gets selected; the loop does not stop at the first one.
        for (int i = 0; i < tarjetas.size(); i++) {
            TarjetaCredito tarjeta = tarjetas.get(i);
            if (tarjeta.isDefault())
                seleccionarTarjeta(i);
        }
    }

    //Con este metodo cambiamos de tajeta predeterminada.
    public void cambiarTarjetaPorDefecto(int posicion) {

        TarjetaCredito tarjetaActual = tarjetas.get(posicion);

        // Each holder is marked by the position of the card it shows now. A card with no holder
        // gets its label when it is bound.
        for (int i = 0; i < vistasTarjetas.size(); i++) {
            CardViewHolder v = vistasTarjetas.get(i);
            if (v.getAdapterPosition() != posicion) {
                v.textoPredeterminada.setText("");
                v.textoPredeterminada.setVisibility(View.GONE);
                v.textoPredeterminadaTrasera.setText("");
                v.textoPredeterminadaTrasera.setVisibility(View.GONE);
            } else {
                v.textoPredeterminada.setText(R.string.default_bank_card);
                v.textoPredeterminada.setVisibility(View.VISIBLE);
                v.textoPredeterminadaTrasera.setText(R.string.default_bank_card);
                v.textoPredeterminadaTrasera.setVisibility(View.VISIBLE);
            }
        }

        // All cards are cleared before the chosen one is marked. This order leaves exactly one
        // default in memory, even if several were flagged before.
        for (TarjetaCredito d : tarjetas)
            d.markAsDefault(false);

        tarjetaActual.markAsDefault(true);

        // Unlike the delete, this database call is not wrapped in a try, so its exceptions reach
        // the caller.
        LocalStorageServices.DatabaseService().cambiarTarjetaPorDefecto(tarjetaActual.getId());

    }
    //</editor-fold>

    //<editor-fold desc="Controla selecciòn y deselecciòn de tarjetas">
    public void seleccionarTarjeta(int posicion) {

        boolean existenTarjetas = tarjetas.size() > 0;

        if (existenTarjetas) {
            TarjetaCredito tarjetaActual = tarjetas.get(posicion);
            CardViewHolder v = tarjetaActual.cardView;
            // The selection is only drawn on the holder that still shows this card, while the
            // front face is showing, and never on the new-card entry.
            if (v != null && v.getAdapterPosition() == posicion && v.cardState == POSICION_DELANTERA)
                //Si no es una tarjeta nueva (de crear tajeta) . . .
                if (!tarjetaActual.esTarjetaNueva())
                    //Marcamos esta tarjeta como seleccionada.
                    v.marcarSeleccionado();

        }

    }

    public void deseleccionarTarjeta(int posicion) {
        TarjetaCredito tarjetaActual = tarjetas.get(posicion);
        boolean existenTarjetas = tarjetas.size() > 0;

        if (existenTarjetas) {
            //Si no es una tarjeta nueva (de crear tajeta) . . .
            CardViewHolder v = tarjetaActual.cardView;
            if (!tarjetaActual.esTarjetaNueva() && v != null && v.getAdapterPosition() == posicion) {
                //Desmarcamos esta tarjeta como seleccionada.
                v.desmarcarSeleccionado();
            }
        }
    }

    /**
     * Clears the highlight on every holder created so far, including the new-card entry.
     */
    public void limpiarSeleccionTarjetas() {
        for (int i = 0; i < vistasTarjetas.size(); i++) {
            vistasTarjetas.get(i).desmarcarSeleccionado();
        }
    }
    //</editor-fold>
}

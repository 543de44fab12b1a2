/*
 * Binds saved cards into card views that have a front and a back layout. A real card shows its
 * name, bank, masked digits and default label, while an entry for which esTarjetaNueva() is true
 * shows only an add button. On each bind, the per-row buttons get listeners built from this
 * adapter, the holder and the position. Taps on a card go to the static listener. resetBackground
 * and highlightCard change a visible card's background by searching all created holders for the
 * one laid out at that index.
 */
package app.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.tokappschool.R;

import listeners.ItemSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows saved payment cards, including an entry flagged isAddCard that offers adding a new card.
 * Holders are kept in creation order in holders; the holder of card i is the one laid out at
 * position i.
 */
public final class CardListAdapter extends RecyclerView.Adapter {
    /**
     * Static, so the last adapter constructed sets the context for every instance.
     * AddCardClickListener casts it to RealizarPago, so that click needs an adapter built with that
     * activity.
     */
    public static Context appContext;
    /**
     * Held by reference, not copied, and read directly by getItemCount and binding, so changes the
     * owner makes show only after a notify call.
     */
    public List<TarjetaCredito> cards;
    /**
     * Static and shared by all adapters; card taps are forwarded only while it is a
     * ItemSelectionListener and not null.
     */
    public static ItemSelectionListener listener;
    /**
     * Set to true in the constructor; when false, binding hides the settings button last,
     * overriding the real-card branch.
     */
    public boolean showActions;
    /**
     * Raw list of CardHolder that is only ever appended to; recycled holders stay in it and are
     * matched again by layout position.
     */
    public ArrayList holders;

    public CardListAdapter(Context context, List list) {
        appContext = context;
        this.showActions = true;
        this.cards = list;
        this.holders = new ArrayList();
    }

    /**
     * Restores the plain background of card i when it is a real card and its holder is laid out.
     * The index must be valid, because the list is read before the size test. Unlike
     * highlightCard, it ignores the holder's mode. For example, resetBackground(2), with holders
     * laid out at 0 to 3, finds the holder at position 2 and sets fondo_tarjeta.
     */
    public final void resetBackground(int i) {
        TarjetaCredito tarjeta = this.cards.get(i);
        CardHolder holder = holderAt(i);
        if (this.cards.size() > 0 && !tarjeta.esTarjetaNueva() && holder != null) {
            holder.cardView.setBackground(appContext.getResources().getDrawable(R.drawable.fondo_tarjeta));
        }
    }

    /**
     * An empty list does nothing; otherwise only a real card whose holder is laid out and whose
     * mode is 0 gets fondo_tarjeta_seleccionada.
     */
    public final void highlightCard(int i) {
        if (this.cards.size() > 0) {
            TarjetaCredito tarjeta = this.cards.get(i);
            CardHolder holder = holderAt(i);
            if (holder != null && holder.mode == 0 && !tarjeta.esTarjetaNueva()) {
                holder.cardView.setBackground(appContext.getResources().getDrawable(R.drawable.fondo_tarjeta_seleccionada));
            }
        }
    }

    /**
     * The holder laid out at position i, or null while card i is off the screen.
     */
    private CardHolder holderAt(int i) {
        // Scans every created holder in creation order and returns the first one whose layout
        // position equals i.
        for (Object holder : this.holders) {
            if (((CardHolder) holder).getLayoutPosition() == i) {
                return (CardHolder) holder;
            }
        }
        return null;
    }

    @Override
    public final int getItemCount() {
        return this.cards.size();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        TarjetaCredito tarjeta = this.cards.get(i);
        // Both icons are loaded from the static context on every bind and set as the button
        // backgrounds.
        Drawable settingsIcon = AppCompatResources.getDrawable(appContext, R.drawable.ic_preference_abanca);
        Drawable backIcon = AppCompatResources.getDrawable(appContext, R.drawable.ic_arrow_back_white);
        CardHolder cardHolder = (CardHolder) holder;
        cardHolder.settingsButton.setBackground(settingsIcon);
        cardHolder.saveButton.setBackground(backIcon);
        // Captured for the default-button listener, which is set at the end of this method for
        // real cards and the add entry alike.
        int cardId = tarjeta.getId();
        // New listeners replace the ones from the previous bind, and each captures the position i
        // this holder is bound to now.
        cardHolder.settingsButton.setOnClickListener(new SettingsClickListener(this, cardHolder));
        cardHolder.saveButton.setOnClickListener(new SaveCardClickListener(this, cardHolder, i));
        cardHolder.deleteButton.setOnClickListener(new DeleteCardClickListener(this, cardHolder, i));
        if (!tarjeta.esTarjetaNueva()) {
            cardHolder.nameText.setText(tarjeta.getDescripcion());
            cardHolder.bankText.setText(tarjeta.getNombreBanco());
            // Only the digits from getDigitos are shown, after three masked groups; for example
            // "1234" becomes "****  ****  ****  1234".
            cardHolder.digitsText.setText(new StringBuilder("****  ****  ****  ").append(tarjeta.getDigitos()).toString());
            // A real card shows its details, the settings button and the front background and
            // hides the add button, undoing whatever a recycled add-card holder left behind.
            cardHolder.nameText.setVisibility(View.VISIBLE);
            cardHolder.bankText.setVisibility(View.VISIBLE);
            cardHolder.digitsText.setVisibility(View.VISIBLE);
            cardHolder.deleteButton.setVisibility(View.VISIBLE);
            cardHolder.addButton.setVisibility(View.GONE);
            cardHolder.settingsButton.setVisibility(View.VISIBLE);
            cardHolder.frontBackground.setVisibility(View.VISIBLE);
            boolean isDefault = tarjeta.isDefault();
            // Both the front and back labels are set for a default card; a non-default card clears
            // and hides both, so a recycled default holder doesn't keep them.
            if (isDefault) {
                cardHolder.defaultLabel.setText(R.string.default_bank_card);
                cardHolder.defaultLabel.setVisibility(View.VISIBLE);
                cardHolder.backDefaultLabel.setText(R.string.default_bank_card);
                cardHolder.backDefaultLabel.setVisibility(View.VISIBLE);
            } else {
                cardHolder.defaultLabel.setText("");
                cardHolder.defaultLabel.setVisibility(View.GONE);
                cardHolder.backDefaultLabel.setText("");
                cardHolder.backDefaultLabel.setVisibility(View.GONE);
            }
        } else {
            // The add entry hides every card detail and shows the add button with the useNewCard
            // text; the button's click handler is the AddCardClickListener set in the holder
            // constructor.
            cardHolder.nameText.setVisibility(View.GONE);
            cardHolder.bankText.setVisibility(View.GONE);
            cardHolder.digitsText.setVisibility(View.GONE);
            cardHolder.deleteButton.setVisibility(View.GONE);
            cardHolder.addButton.setVisibility(View.VISIBLE);
            cardHolder.addButton.setText(appContext.getString(R.string.useNewCard));
            cardHolder.backDefaultLabel.setVisibility(View.GONE);
            cardHolder.defaultLabel.setVisibility(View.GONE);
            cardHolder.settingsButton.setVisibility(View.GONE);
            cardHolder.frontBackground.setVisibility(View.GONE);
        }
        // Runs after both branches, so it overrides the VISIBLE that a real card sets.
        if (!this.showActions) {
            cardHolder.settingsButton.setVisibility(View.GONE);
        }
        // Set for every entry, including the add entry, using the id captured above.
        cardHolder.defaultButton.setOnClickListener(new DefaultCardClickListener(cardId));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        CardHolder holder = new CardHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adaptador_visor_tarjetas, viewGroup, false));
        // Every created holder is appended here; reset and highlight look among them for the one
        // laid out at the card's position.
        this.holders.add(holder);
        return holder;
    }

    /**
     * Holds the views of one card layout; mode starts at 0, and card taps and highlightCard act
     * only while it is 0.
     */
    public static final class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView defaultLabel;
        public TextView digitsText;
        public Button addButton;
        public int mode;
        public RelativeLayout frontLayout;
        public TextView nameText;
        public Button defaultButton;
        public TextView backDefaultLabel;
        public Button deleteButton;
        public TextView bankText;
        public Button saveButton;
        public CardView cardView;
        public AppCompatImageView frontBackground;
        public RelativeLayout backLayout;
        public Button settingsButton;

        public CardHolder(View view) {
            super(view);
            this.mode = 0;
            this.cardView = (CardView) view.findViewById(R.id.cv);
            this.digitsText = (TextView) view.findViewById(R.id.texto_digitos_tarjeta);
            this.nameText = (TextView) view.findViewById(R.id.texto_nombre_tarjeta);
            this.bankText = (TextView) view.findViewById(R.id.nombreBanco);
            this.addButton = (Button) view.findViewById(R.id.botonAgregarTarjeta);
            this.deleteButton = (Button) view.findViewById(R.id.botonBorrarTarjeta);
            this.saveButton = (Button) view.findViewById(R.id.botonGuardarTarjeta);
            this.defaultButton = (Button) view.findViewById(R.id.botonTarjetaPredeterminada);
            this.settingsButton = (Button) view.findViewById(R.id.botonAjustes);
            this.frontBackground = (AppCompatImageView) view.findViewById(R.id.backgroundDelantero);
            // Fixed when the holder is created, so it doesn't depend on which card the holder is
            // later bound to.
            this.addButton.setOnClickListener(new AddCardClickListener());
            this.frontLayout = (RelativeLayout) view.findViewById(R.id.layoutDelantero);
            this.backLayout = (RelativeLayout) view.findViewById(R.id.layoutTrasero);
            this.defaultLabel = (TextView) view.findViewById(R.id.texto_predeterminada);
            this.backDefaultLabel = (TextView) view.findViewById(R.id.texto_predeterminada_trasero);
            // Taps on the whole card view come back to onClick below.
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // Reports getLayoutPosition, the same position holderAt matches, so highlightCard
            // called with that index finds this holder.
            if (CardListAdapter.listener instanceof ItemSelectionListener && this.mode == 0) {
                CardListAdapter.listener.onCardSelected(getLayoutPosition());
            }
        }
    }
}

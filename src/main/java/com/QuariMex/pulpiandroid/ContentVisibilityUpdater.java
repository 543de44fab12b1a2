/*
 * Reveals the content section of a location screen in one of two layouts. The location's tipo
 * picks the binding: 1 uses primaryBinding, 2 uses secondaryBinding, and any other value changes
 * nothing. The header and content always become visible, and the rating row only when puntuacion
 * is non-zero. UbicacionActivity.updateContent then fills the content view. The item list only
 * decides whether the more button is shown and wired.
 */
package com.QuariMex.pulpiandroid;

import android.view.View;

import java.util.ArrayList;

public final class ContentVisibilityUpdater implements Runnable {
    public final UbicacionActivity.ContentHolder holder;
    /**
     * Raw list handed to the more button's listener. Only its size is read here.
     */
    public final ArrayList items;

    public ContentVisibilityUpdater(UbicacionActivity.ContentHolder contentHolder, ArrayList arrayList) {
        this.holder = contentHolder;
        this.items = arrayList;
    }

    @Override
    public void run() {
        // With items, the more button is shown and opens a ContentListClickListener over this
        // list. The return skips the empty-list branch below.
        if (this.items.size() > 0) {
            switch (this.holder.ubicacion.tipo) {
                case 1:
                    this.holder.primaryBinding.headerLayout.setVisibility(View.VISIBLE);
                    this.holder.primaryBinding.contentView.setVisibility(View.VISIBLE);
                    this.holder.primaryBinding.moreButton.setVisibility(View.VISIBLE);
                    if (this.holder.ubicacion.puntuacion != 0) {
                        this.holder.primaryBinding.ratingLayout.setVisibility(View.VISIBLE);
                    }
                    // The listener is an inner class created on the owning activity, so it acts on
                    // that activity instance.
                    this.holder.primaryBinding.moreButton.setOnClickListener(this.holder.owner.new ContentListClickListener(this.items));
                    UbicacionActivity.updateContent(this.holder.owner, this.holder.primaryBinding.contentView, this.holder.ubicacion);
                    break;
                case 2:
                    this.holder.secondaryBinding.headerLayout.setVisibility(View.VISIBLE);
                    this.holder.secondaryBinding.contentView.setVisibility(View.VISIBLE);
                    this.holder.secondaryBinding.moreButton.setVisibility(View.VISIBLE);
                    if (this.holder.ubicacion.puntuacion != 0) {
                        this.holder.secondaryBinding.ratingLayout.setVisibility(View.VISIBLE);
                    }
                    this.holder.secondaryBinding.moreButton.setOnClickListener(this.holder.owner.new ContentListClickListener(this.items));
                    UbicacionActivity.updateContent(this.holder.owner, this.holder.secondaryBinding.contentView, this.holder.ubicacion);
                    break;
                default:
                    break;
            }
            return;
        }
        // Empty list: the same reveal runs, but the more button is removed from layout with GONE
        // because there is nothing to list.
        switch (this.holder.ubicacion.tipo) {
            case 1:
                this.holder.primaryBinding.headerLayout.setVisibility(View.VISIBLE);
                this.holder.primaryBinding.contentView.setVisibility(View.VISIBLE);
                this.holder.primaryBinding.moreButton.setVisibility(View.GONE);
                // A zero puntuacion leaves the rating row as it was. It is not hidden here.
                if (this.holder.ubicacion.puntuacion != 0) {
                    this.holder.primaryBinding.ratingLayout.setVisibility(View.VISIBLE);
                }
                UbicacionActivity.updateContent(this.holder.owner, this.holder.primaryBinding.contentView, this.holder.ubicacion);
                break;
            case 2:
                this.holder.secondaryBinding.headerLayout.setVisibility(View.VISIBLE);
                this.holder.secondaryBinding.contentView.setVisibility(View.VISIBLE);
                this.holder.secondaryBinding.moreButton.setVisibility(View.GONE);
                if (this.holder.ubicacion.puntuacion != 0) {
                    this.holder.secondaryBinding.ratingLayout.setVisibility(View.VISIBLE);
                }
                UbicacionActivity.updateContent(this.holder.owner, this.holder.secondaryBinding.contentView, this.holder.ubicacion);
                break;
            default:
                break;
        }
    }
}

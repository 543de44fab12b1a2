/*
 * Receives a loaded image and shows it in a given ImageView. It first switches to the UI thread of
 * the holder's owner activity, since Android views may only be changed there.
 */
package com.QuariMex.pulpiandroid;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

public final class ImageLoadCallback implements IAction<Object> {
    public final ListaComentarios.CommentHolder parent;
    public final ImageView imageView;

    public ImageLoadCallback(ListaComentarios.CommentHolder commentHolder, ImageView imageView) {
        this.parent = commentHolder;
        this.imageView = imageView;
    }

    @Override
    public void Do(final Object bitmap) {
        // The argument must be a Bitmap or null. The cast happens inside the runnable, so a wrong
        // type fails on the UI thread.
        this.parent.owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageLoadCallback.this.imageView.setVisibility(View.VISIBLE);
                ImageLoadCallback.this.imageView.setImageBitmap((Bitmap)bitmap);
            }
        });
    }
}

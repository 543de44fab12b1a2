/*
 * Attachment holding image content. c returns the constant 1, where the location and video
 * variants return 2 and 3, and a delivers the textoPorDefectoAdjuntarImagen string at once on the
 * caller's thread.
 */
package model;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import app.callbacks.Listener;

public final class ImageAttachment extends androidx.compose.ui.platform.x_2 {

    public String content;

    public ImageAttachment(String content) {
        super(0);
        this.content = content;
    }

    @Override
    public int c() {
        return 1;
    }

    @Override
    public void a(Listener<String> callback) {
        callback.onResult(ApplicationService.context.getString(R.string.textoPorDefectoAdjuntarImagen));
    }
}

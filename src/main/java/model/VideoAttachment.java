/*
 * Attachment holding video content. c returns the constant 3, and a delivers the
 * textoPorDefectoAdjuntarVideo string at once on the caller's thread.
 */
package model;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import app.callbacks.Listener;

public final class VideoAttachment extends androidx.compose.ui.platform.x_2 {

    public String content;

    public VideoAttachment(String content) {
        super(0);
        this.content = content;
    }

    @Override
    public int c() {
        return 3;
    }

    @Override
    public void a(Listener<String> callback) {
        callback.onResult(ApplicationService.context.getString(R.string.textoPorDefectoAdjuntarVideo));
    }
}

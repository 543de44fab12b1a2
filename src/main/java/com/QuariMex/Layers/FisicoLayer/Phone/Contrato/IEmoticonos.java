/*
 * Emoticon contract: detect and parse emoticons in message text, and fetch their Drawables by key
 * or by path.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.graphics.drawable.Drawable;

public interface IEmoticonos {
	boolean hayEmoticonos(String mensaje);
	String parseEmoticonos(String mensaje);
	Drawable getEmoticonoByPath(String path);
	Drawable getEmoticono(String emoticono);
	void cargaInicial();
}

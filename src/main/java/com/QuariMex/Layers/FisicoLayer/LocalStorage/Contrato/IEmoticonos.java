/*
 * Contract for emoticon images, looked up by key, unicode or path as a Bitmap or a Drawable,
 * optionally at a given size. It also lists paths, in full or by page, and names, and maps a path
 * back to its unicode.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public interface IEmoticonos {

	public abstract Bitmap getEmoticono(String key);

	public abstract void cargaInicialAsync();

	public abstract HashMap<String, String> getHashMap();

	public abstract Drawable getDrawable(String unicode);

	public abstract Drawable getDrawable(String unicode, int size);
	
	public abstract Drawable getDrawableByPath(String path, int size );
	
	public abstract ArrayList<String> getPaths(int page);
	
	public abstract ArrayList<String> getPaths();
	
	public abstract ArrayList<String> getNombres();
	
	public abstract String getUnicodeFromPath(String path);
}

/*
 * Image contract for Base64 conversion in both directions, and for scaling Bitmaps read from a
 * File, a content Uri or a path, with optional cropping to a requested size.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public interface IImagesService {
	String BitmapABase64(Bitmap bitmap);

	Bitmap Base64ABitmap(String encodedString);

	String shrinkBitmapToBase64(Context context, Uri picUri, int maxWidth,
			int maxHeight);

	/**
	 * Only the File variant declares IOException; the Uri variants return a Bitmap without checked
	 * exceptions.
	 */
	Bitmap shrinkBitmap(File fileOriginal, int requiredWidth,
			int requiredHeight) throws IOException;

	Bitmap shrinkAndCutBitmap(Context context, String imagePath,
			Bitmap bitmapOriginal, int requiredWidth, int requiredHeight);

	Bitmap shrinkAndCutBitmap(Context context, Uri picUri, int requiredWidth,
			int requiredHeight);

	Bitmap shrinkBitmap(Context context, Uri picUri, int requiredWidth,
			int requiredHeight);

}

/*
 * Converts bitmaps to and from Base64 PNG text, loads images from content URIs or files scaled
 * down to a requested size, center-crops them to exact dimensions, and builds masked contact
 * photos. Both URI loaders decode the image, scale it, and then pass it with its URI string to
 * corrigeOrientacion. That method asks rotationForImage for a rotation, read from the MediaStore
 * orientation column or from EXIF data, and rotates or crops the image to the target size.
 * shrinkBitmapToBase64 chains the URI loader with BitmapABase64. The contact-photo helpers read
 * mask and outline resources chosen by applicationFlavor, through the application context.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IImagesService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.flavors.applicationFlavor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageService implements IImagesService {
    @Override
    public String BitmapABase64(Bitmap bitmap) {
        String base64;
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArray);
        // Base64.DEFAULT inserts line breaks into long output; Base64ABitmap decodes with the same
        // flag and accepts them.
        base64 = Base64.encodeToString(byteArray.toByteArray(),Base64.DEFAULT);
        return base64;
    }

    @Override
    public Bitmap Base64ABitmap(String base64) {
        byte[] imageAsBytes = Base64.decode(base64,Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
    @Override
    public Bitmap shrinkBitmap(Context context, Uri imagenUri, int anchoMaximo,
                               int altoMaximo) {
        Bitmap result = null;
        Bitmap loadedBitmap;
        Bitmap resizedBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The string form is parsed back into a Uri inside corrigeOrientacion to look up the
        // rotation.
        String uri = imagenUri + ""; // convertir uri a String
        try {
            // cargar solo dimensiones de la imagen
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass fills only outWidth and outHeight. The stream
            // is opened again below because this one has already been read.
            loadedBitmap = BitmapFactory.decodeStream(context
                    .getContentResolver().openInputStream(imagenUri), null,
                    options);
            options.inJustDecodeBounds = false;
            // Example: a 3200-pixel-wide source decodes at 1600 wide. A source exactly 1600 wide
            // is decoded at full size.
            if (options.outWidth > 1600) {
                options.inJustDecodeBounds = false;
                // reducir a la mitad si el ancho supera 1600
                options.inSampleSize = 2;
            }
            // cargar imagen completa con el factor de escala calculado
            loadedBitmap = BitmapFactory.decodeStream(context
                    .getContentResolver().openInputStream(imagenUri), null,
                    options);

            // si se requiere calcular el ancho, lo haga segun el porcentaje que
            // el alto original represente del alto final
            if (anchoMaximo == 0) {
                // When only the height is given, the width keeps the aspect ratio. Example: an
                // 800x600 bitmap with altoMaximo 300 gives 300*800/600 = 400. Multiplying before
                // the integer division keeps precision.
                anchoMaximo = altoMaximo * loadedBitmap.getWidth()
                        / loadedBitmap.getHeight();
            }
            // si se requiere calcular el alto, lo haga segun el porcentaje que
            // el ancho original represente del ancho final
            else if (altoMaximo == 0) {
                // Example: an 800x600 bitmap with anchoMaximo 400 gives 400*600/800 = 300.
                altoMaximo = anchoMaximo * loadedBitmap.getHeight()
                        / loadedBitmap.getWidth();
            }
            // hacer un resize de la imagen
            resizedBitmap = Bitmap.createScaledBitmap(loadedBitmap, anchoMaximo,
                    altoMaximo, false);
            loadedBitmap = null;
            // The scaled bitmap already has the target size, so passing zero offsets to
            // corrigeOrientacion means it can only rotate the image, not crop it.
            result = resizedBitmap;
            // si se debe rotar la imagen, para compensar cuestiones EXIF
            result = corrigeOrientacion(uri, anchoMaximo, altoMaximo,
                    result, 0, 0);
        } catch (FileNotFoundException e) {
            // Only a URI that cannot be opened is caught here; the method then returns null.
            Services.logger().registrarExcepcion(e);
        }
        return result;
    }

    /**
     * Reads the bounds from is, which uses up the stream. It picks a power-of-two sample size by
     * halving while the half still exceeds the maximum, and returns the fractional scale that
     * remains. Example: width 3000 and maximum 700 give halving to 1500 (scale 2) and 750 (scale
     * 4), stopping because 375 is not above 700, so the factor is 700/750 ≈ 0.93. A maximum larger
     * than the width is clamped to it, giving factor 1.
     */
    private float shrinkBitmapCalcular(BitmapFactory.Options options,
                                       InputStream is, int maximoAncho) {
        int fx;
        float factor = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        // outWidth is -1 when the bounds could not be read; mapping it to 0 skips the loop and
        // leaves the factor at 1.
        fx = options.outWidth < 0 ? 0 : options.outWidth;
        // averiguar que valor usar como maximo para el resultado
        maximoAncho = maximoAncho > fx ? fx : maximoAncho;
        int scale = 1;
        // reducir a la mitad mientras la mitad siga superando el maximo
        while ((fx / 2) > maximoAncho) {
            scale *= 2;
            fx = fx / 2;
        }
        if (fx > 0) {
            factor = maximoAncho / (float) fx;
        }
        // Resets options for the real decode; inScaled false stops density scaling from changing
        // the size the factor was computed for.
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = scale;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return factor;
    }

    @Override
    public Bitmap shrinkBitmap(File archivo, int anchoMax, int altoMax)
            throws IOException {
        // Applies one factor to both axes, so the aspect ratio is kept and the height follows from
        // the width. IOException from opening the file reaches the caller.
        InputStream is;
        float factor = 0;
        Bitmap result = null;

        is = new FileInputStream(archivo);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (anchoMax > 0) {
            factor = shrinkBitmapCalcular(options, is, anchoMax);

            // The bounds pass consumed the stream, so the file is reopened for the pixel decode.
            is.close();
            is = new FileInputStream(archivo);
            try {
                Bitmap bm = BitmapFactory.decodeStream(is, null, options);
                Matrix matrix = new Matrix();
                matrix.postScale(factor, factor);
                result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), matrix, true);
            } catch (OutOfMemoryError oEx) {
                String mensaje = "Memoria excedida en FisicoLayer.Phone.ImageService.shrinkBitmap() al aplicar escala de "
                        + factor;
                Services.logger().registrarExcepcion(new Exception(mensaje));
                result = null;
            }

        } else {
            // A width of zero or less means no limit: the image is decoded at full size without
            // sampling.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            result = BitmapFactory.decodeStream(is, null, options);
        }
        return result;
    }

    @Override
    public String shrinkBitmapToBase64(Context context, Uri imagenUri, int anchoMaximo,
                                   int altoMaximo) {
        Bitmap redimensionar = shrinkBitmap(context, imagenUri, anchoMaximo, altoMaximo);
        // shrinkBitmap returns null when the image cannot be opened; so does this method.
        if (redimensionar == null)
            return null;
        String base64 = BitmapABase64(redimensionar);
        // Only the string is returned, so the intermediate bitmap's pixel memory is released right
        // away.
        redimensionar.recycle();
        return base64;
    }

    @Override
    public Bitmap shrinkAndCutBitmap(Context context, Uri imagenUri,
                                     int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap loadedBitmap = null;
        String uri = imagenUri + ""; // convertir uri a String
        Bitmap result = null;
        try {
            options.inJustDecodeBounds = true;
            // This call takes no options, so the whole image is decoded at full size and passed to
            // the overload below.
            loadedBitmap = BitmapFactory
                    .decodeStream(context.getContentResolver().openInputStream(
                            imagenUri));
            result = shrinkAndCutBitmap(context,uri, loadedBitmap, width, height);
        } catch (FileNotFoundException e) {
            Services.logger().registrarExcepcion(e);
        }
        return result;
    }

    /**
     * Scales the bitmap so it covers width x height, then center-crops it. Example: 800x600 to
     * 200x200 gives tempHeight 150 and tempWidth 266; since 266 > 200 it scales to 266x200 with
     * offsetWE 33. A 600x800 source instead gives tempWidth 200, tempHeight 266 and offsetNS 33.
     */
    @Override
    public Bitmap shrinkAndCutBitmap(Context context, String uri,Bitmap loadedBitmap, int width,
                                     int height) {
        int tempWidth;
        int tempHeight;
        int offsetNS;
        int offsetWE;
        Bitmap result = null;

        try {
            // si se debe girar la imagen, previamente recortarla
            tempHeight = loadedBitmap.getHeight() * width
                    / loadedBitmap.getWidth();
            tempWidth = loadedBitmap.getWidth() * height
                    / loadedBitmap.getHeight();

            // tomar dimension mayor
            if (tempWidth > width) {
                offsetNS = 0;
                offsetWE = (tempWidth - width) / 2;
                tempHeight = height;
            } else {
                tempWidth = width;
                offsetNS = (tempHeight - height) / 2;
                offsetWE = 0;
            }
            loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, tempWidth,
                    tempHeight, false);
            result = loadedBitmap;
            // corrigeOrientacion crops the scaled bitmap to width x height, rotating it when
            // needed.
            result = corrigeOrientacion(uri, width,height,
                    result, offsetNS, offsetWE);
        } catch (Exception e) {
            // Any failure, including a null bitmap from the loader above, is logged, and null is
            // returned.
            Services.logger().registrarExcepcion(e);
        }
        return result;
    }

    /**
     * With a rotation, the region (offsetWE, offsetNS, width, height) is cut out and rotated, so
     * 90 or 270 degrees yields height x width. Without one, it crops only when the size differs;
     * otherwise it returns the same instance.
     */
    private Bitmap corrigeOrientacion (String uri,int width,int height,Bitmap result,int offsetNS,int offsetWE) {
        Bitmap temp;
        Context appcontext;
        appcontext = ApplicationService.getAppContext();
        // si se debe rotar la imagen, para compensar cuestiones EXIF
        float degrees = rotationForImage(appcontext,
                Uri.parse(uri));
        if(degrees != 0.0){
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            temp = Bitmap.createBitmap(result, offsetWE,offsetNS, width, height,
                    matrix, true);
            result = temp;
        } else if (result.getWidth() != width || result.getHeight() != height) {
            result = Bitmap.createBitmap(result, offsetWE, offsetNS, width, height);
        }
        return result;
    }

    /**
     * obtiene la orientacion de la imagen seleccionada
     * si esta rotada devuelve cuantos grados
     */
    public static float rotationForImage(Context inContext, Uri inImage) {
        try {
            int rotation = 0;
            // if the image comes from the gallery
            if (inImage.getScheme().equals("content")) {
                String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
                Cursor c = inContext.getContentResolver().query(
                        inImage,
                        projection,
                        null,
                        null,
                        null
                );
                // An empty cursor or a null cursor leaves the rotation at 0.
                if (c != null && c.moveToFirst()) {
                    rotation = c.getInt(0);
                }
                if (c != null){
                    c.close();
                }
                return rotation;
            }

            // if the image is taken from the camera
            else if (inImage.getScheme().equals("file")) {

                ExifInterface exif = new ExifInterface(inImage.getPath());
                float rotationEnGrados = exifOrientationToDegrees(exif
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL));
                return rotationEnGrados;
            }
            return rotation;
        } catch (IOException e) {
            // An unreadable EXIF file is logged and treated as unrotated.
            Services.logger().registrarExcepcion(e);
            return 0;
        }
    }

    //region FOTO DE CONTACTOS

    /**
     * Presenta la foto del contacto
     */
    public static void presentarFotoContacto(String filePath,ImageView fotoContacto){
        // Masked photos are cached: the first call builds the masked image, shows it and saves it
        // asynchronously to the processed path, and later calls load that file. Round-photo
        // flavors or a zero mask show the original file.
        if(!applicationFlavor.fotosRedondas && applicationFlavor.mascaraFotos!=0) {
            String nombreFileTemp = Services.contactos().RutaFotoProcesada(filePath);
            boolean existeFoto = (new File(nombreFileTemp)).exists();
            if (!existeFoto) {
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                bm = GenerarFotoProcesada(bm);
                fotoContacto.setImageBitmap(bm);
                PhoneServices.ExternalStorage().GuardarBitmapAsync(bm,nombreFileTemp);
            } else {
                fotoContacto.setImageURI(Uri.parse(nombreFileTemp));
            }
        }
        else{fotoContacto.setImageURI(Uri.parse(filePath));}
    }

    /**
     * The output takes the mask's size. A centered square of the photo is drawn, then the mask
     * with DST_IN keeps photo pixels only where the mask is opaque, and the outline is drawn on
     * top.
     */
    public static Bitmap GenerarFotoProcesada(Bitmap bm){
        Bitmap mascara = BitmapFactory.decodeResource(ApplicationService.getAppContext().getResources(), applicationFlavor.mascaraFotos);
        Bitmap contorno = BitmapFactory.decodeResource(ApplicationService.getAppContext().getResources(), applicationFlavor.contornoFotos);
        Bitmap finalBitmap = Bitmap.createBitmap(mascara.getWidth(), mascara.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Rect takes right and bottom edges, so width and height become edges. Example: 400x600
        // gives top 100 and bottom 500, a centered 400x400 square.
        int left=0,top=0,width=bm.getWidth(),height=bm.getHeight();
        if(width<height) {
            top = (height - width) / 2;
            height = width + top;
        }else if(height<width){
            left = (width - height) / 2;
            width=height+left;
        }
        Rect origen = new Rect(left, top, width, height);
        Rect destino = new Rect(0,0,finalBitmap.getWidth(),finalBitmap.getHeight());
        Rect mask_origen = new Rect(0,0,mascara.getWidth(),mascara.getHeight());
        canvas.drawBitmap(bm, origen, destino, null);
        canvas.drawBitmap(mascara, mask_origen, destino, paint);
        canvas.drawBitmap(contorno, new Rect(0,0,contorno.getWidth(),contorno.getHeight()), destino, null);
        paint.setXfermode(null);

        return finalBitmap;
    }

    // endregion

    private static float exifOrientationToDegrees(int exifOrientation)
    {
        // Only the three pure rotations are mapped; mirrored orientations, normal and undefined
        // all return 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }
}

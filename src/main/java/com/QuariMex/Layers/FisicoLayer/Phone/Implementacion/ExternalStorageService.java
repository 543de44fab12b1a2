/*
 * Builds storage paths for the app's images, videos and thumbnails, and writes and deletes the
 * files in them. Each folder path comes from obtenerDir, which uses the external cache when
 * external storage is mounted read/write and the internal cache otherwise. Each save method
 * compresses or streams its data, checks that the folder is writable, and falls back to the
 * internal cache if it is not. It then hands off to one of the escribirArchivo overloads and
 * returns the resulting path. Gallery writes and deletes are followed by a media scan, and masked
 * contact and group copies are written on a separate thread.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseArray;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IExternalStorageService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.flavors.applicationFlavor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExternalStorageService implements IExternalStorageService {

    private boolean sdDisponible() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Only MEDIA_MOUNTED means mounted with read and write access. Every other state, including
     * read-only, removed or shared, returns false and sends callers to the internal cache.
     */
    private boolean sdEscribible() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    @Override
    public String dirImagenesSectores() {
        return obtenerDir("Sectores");
    }

    /**
     * The result always ends in a separator, so callers append only a file name. For example, with
     * an external cache of /x/cache, obtenerDir("Sectores") gives "/x/cache/Sectores/", and a
     * sector named s1 is saved as "/x/cache/Sectores/s1.png".
     */
    private String obtenerDir(String carpeta) {
        String dirBase;
        if (sdEscribible()) {
            dirBase = ApplicationService.getAppContext().getExternalCacheDir() + File.separator + carpeta + File.separator;
        } else {
            dirBase = ApplicationService.getAppContext().getCacheDir() + File.separator + carpeta + File.separator;
        }
        return dirBase;
    }

    /**
     * Fallback used when the folder from obtenerDir cannot be written. It always points inside the
     * internal cache and has the same trailing-separator layout.
     */
    private String obtenerDirInterna(String carpeta) {
        return ApplicationService.getAppContext().getCacheDir() + File.separator + carpeta + File.separator;
    }

    /**
     * Unlike obtenerDir, this path has no trailing separator, so callers add File.separator before
     * appending a subfolder. Without writable external storage it is the internal cache root
     * itself.
     */
    private String getDirBaseGaleria() {
        String dirBase;
        if (sdEscribible()) {
            dirBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        } else {
            dirBase = ApplicationService.getAppContext().getCacheDir().toString();
        }
        return dirBase;
    }

    @Override
    public String dirImagenesContactos() {
        return obtenerDir("Contactos");
    }

    @Override
    public String dirImagenesGrupos() {
        return obtenerDir("Grupos");
    }

    @Override
    public String dirImagenesAjuntas() {
        return obtenerDir("Imagenes");
    }

    @Override
    public String dirVideosAjuntos() {
        return obtenerDir("Videos");
    }

    @Override
    public String dirThumbVideosAjuntos() {
        return obtenerDir("ThumbVideos");
    }

    @Override
    public String dirThumbsImagenes() {
        return obtenerDir("Thumbs");
    }

    @Override
    public String dirImagenesTemporales() {
        return obtenerDir("Tmp");
    }

    /**
     * Guarda bitmap en disco de forma sincrona
     */
    @Override
    public String guardarBitmapSector(Bitmap bmp, String nombreArchivo) {
        // Starts as an empty string, not null as in the other savers, so a failure returns "".
        String rutaArchivo = "";
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 80 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
            String dir = PhoneServices.ExternalStorage().dirImagenesSectores();
            File dirFile = new File(dir);
            // The result of mkdirs is not checked. The canWrite test alone decides whether to
            // switch to the internal folder.
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Sectores");
            }
            rutaArchivo = dir + nombreArchivo + ".png";
            // escribirArchivo repeats mkdirs and the writability check on the chosen folder. If
            // even the fallback cannot be written, the IOException it throws is caught below and
            // only logged.
            escribirArchivo(baos, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }


    /**
     * Writes the whole buffer in a single call. A missing file is created first. An existing file
     * is truncated by FileOutputStream, so a second save with the same name replaces the content.
     * An OutOfMemoryError while copying the buffer is logged, and the stream is still flushed and
     * closed.
     */
    private void escribirArchivo(ByteArrayOutputStream baos, String dir, String rutaArchivo) throws IOException {
        File dirFile = new File(dir);
        File fileImagen = new File(rutaArchivo);
        dirFile.mkdirs();
        if (!dirFile.canWrite())
            throw new IOException("No se puede escribir");
        else if (!fileImagen.exists() && !fileImagen.createNewFile())
            throw new IOException("No se pudo crear el archivo");
        FileOutputStream fos = new FileOutputStream(rutaArchivo);
        try {
            fos.write(baos.toByteArray());
        } catch (OutOfMemoryError ex) {
            Services.logger().registrarExcepcion(new Exception(ex.getLocalizedMessage()));
        }
        fos.flush();
        fos.close();
    }

    /**
     * Copies the input in 1 KB chunks until read returns 0 or -1. The input stream is not closed
     * here, so the caller keeps ownership of it.
     */
    private void escribirArchivo(InputStream is, String dir, String rutaArchivo) throws Exception {
        File dirFile = new File(dir);
        File fileImagen = new File(rutaArchivo);
        dirFile.mkdirs();
        if (!dirFile.canWrite())
            throw new IOException("No se puede escribir");
        else if (!fileImagen.exists() && !fileImagen.createNewFile())
            throw new IOException("No se pudo crear el archivo");
        FileOutputStream fos = new FileOutputStream(rutaArchivo);
        byte[] buffer = new byte[1024];
        int readBytes = 0;
        while ((readBytes = is.read(buffer)) > 0)
            fos.write(buffer, 0, readBytes);
        fos.flush();
        fos.close();
    }

    /**
     * Compresses straight into the file as JPEG at quality 100, so unlike the buffered overload it
     * holds no extra copy of the encoded bytes in memory.
     */
    private void escribirArchivo(Bitmap bmp, String dir, String rutaArchivo) throws IOException {
        File dirFile = new File(dir);
        File fileImagen = new File(rutaArchivo);
        dirFile.mkdirs();
        if (!dirFile.canWrite())
            throw new IOException("No se puede escribir");
        else if (!fileImagen.exists() && !fileImagen.createNewFile())
            throw new IOException("No se pudo crear el archivo");
        FileOutputStream fos = new FileOutputStream(rutaArchivo);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
    }

    @Override
    public String guardarFotoContacto(int idContacto, String base64) {
        // The file name comes from the id, so contact 42 is saved as "con42.png" and a later save
        // for the same contact overwrites it.
        String img_name = "con" + idContacto;
        String rutaArchivo = null;
        Bitmap bmp = null;
        try {
            bmp = PhoneServices.image().Base64ABitmap(base64);
        } catch (Exception ex) {
            Services.logger().debug("ExternalStorageService.guardarFotoContacto", "Bitmap podrido: " + ex.toString());
        }
        // If decoding failed, it is logged at debug level only, nothing is written, and the method
        // returns null.
        if (bmp != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
                String dir = PhoneServices.ExternalStorage().dirImagenesContactos();
                File dirFile = new File(dir);
                dirFile.mkdirs();
                if (!dirFile.canWrite()) {
                    dir = obtenerDirInterna("Contactos");
                }
                rutaArchivo = dir + img_name + ".png";
                escribirArchivo(baos, dir, rutaArchivo);
                // Runs only after the main file is written. An IOException from either step skips
                // the rest and leaves rutaArchivo set even though the write failed.
                guardarFotoProcesadaSiEsNecesario(bmp, rutaArchivo);
            } catch (IOException ex) {
                Services.logger().registrarExcepcion(ex);
            }
        }
        return rutaArchivo;
    }

    private void guardarFotoProcesadaSiEsNecesario(Bitmap bmp, String rutaArchivo) throws IOException {
        // The masked copy is produced only when the flavor does not use round photos and has a
        // nonzero mask. It is saved on a background thread, so it may not exist yet when the
        // caller gets the path back.
        if (!applicationFlavor.fotosRedondas && applicationFlavor.mascaraFotos != 0) {
            Bitmap imgConMascara = ImageService.GenerarFotoProcesada(bmp);
            String rutaArchivoConMascara = Services.contactos().RutaFotoProcesada(rutaArchivo);
            GuardarBitmapAsync(imgConMascara, rutaArchivoConMascara);
        }
    }

    @Override
    public String guardarImagenGrupo(Bitmap bmp, int idGrupo) {
        String img_name = "grup" + idGrupo;
        String rutaArchivo = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            // Group images are stored as JPEG at quality 80 with a ".jpg" extension, unlike
            // contact photos, which use PNG.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            String dir = PhoneServices.ExternalStorage().dirImagenesGrupos();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Grupos");
            }
            rutaArchivo = dir + img_name + ".jpg";
            escribirArchivo(baos, dir, rutaArchivo);
            guardarFotoProcesadaSiEsNecesario(bmp, rutaArchivo);
        } catch (IOException ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    @Override
    public String guardarImagenAdjunta(Bitmap bmp, String nombreArchivo, String idConversacion) {
        String rutaArchivo = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            String dir = PhoneServices.ExternalStorage().dirImagenesAjuntas();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Imagenes");
            }
            // The per-conversation subfolder is appended after the fallback decision, so it sits
            // under whichever base folder was chosen, and escribirArchivo creates it. For
            // conversation "7" the folder is ".../Imagenes/<prefix>_7/", where
            // ApplicationService.School() picks one of two prefixes.
            dir += (ApplicationService.School() ? "TokappSchool" : "Tokapp") + "_" + idConversacion + File.separator;
            rutaArchivo = dir + nombreArchivo + ".jpg";
            escribirArchivo(baos, dir, rutaArchivo);
        } catch (IOException ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    /**
     * Guarda imagen adjunta en directorio temporal
     */
    @Override
    public String guardarImagenTemporal(Bitmap bmp, String nombreArchivo) {
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirImagenesTemporales();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Tmp");
            }
            rutaArchivo = dir + nombreArchivo + ".jpg";
            // Uses the Bitmap overload, which compresses directly to disk as JPEG instead of going
            // through a byte buffer.
            escribirArchivo(bmp, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    /**
     * Borra carpeta temporal
     */
    @Override
    public void borraCarpetaTemporal() {
        String dir = dirImagenesTemporales();
        borraDirectorio(dir);
    }

    /**
     * Deletes only the folder's direct children and then the folder itself. A child that is a
     * non-empty folder cannot be removed by File.delete, and the parent then stays as well.
     */
    private void borraDirectorio(String dir) {
        File d = new File(dir);
        if (d.exists()) {
            for (File child : d.listFiles())
                child.delete();
            d.delete();
        }
    }

    /**
     * Guarda imagen adjunta en colección de imagenes del teléfono
     *
     * @param bmp           Bitmap con la imagen
     * @param nombreArchivo Nombre del archivo en galeria
     * @param idConv        ID de conversación, no se usa
     * @return String con la ruta del archivo creado para notificar de fin de creación a galeria
     */
    @Override
    public String guardarImagenAdjuntaGaleria(Bitmap bmp, String nombreArchivo, String idConv) {
        String rutaArchivo = null;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Gallery writes go to the shared public Pictures folder, not to the app cache used by
            // the other savers.
            String dir = getDirBaseGaleria();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                // This fallback is the internal cache root, not a named subfolder.
                dir = ApplicationService.getAppContext().getCacheDir().toString();
            }
            // Every gallery image goes into one app-named subfolder, so borrarTodasImagenesGaleria
            // can remove them all together.
            dir += File.separator + "Tokapp" + File.separator;
            rutaArchivo = dir + nombreArchivo + ".jpg";
            escribirArchivo(baos, dir, rutaArchivo);
        } catch (IOException ex) {
            Services.logger().registrarExcepcion(ex);
        }
        // Asks the media scanner to index the new file so it appears in the gallery. The
        // completion callback does nothing.
        MediaScannerConnection.scanFile(ApplicationService.getAppContext(),
                new String[]{rutaArchivo}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        return rutaArchivo;
    }

    /**
     * Borra un archivo de foto si existe
     *
     * @param rutaArchivo Ruta al archivo con carpeta y nombre con .ext
     */
    @Override
    public void borraImagen(String rutaArchivo) {
        File d = new File(rutaArchivo);
        if (!d.exists())
            return;
        d.delete();
    }

    @Override
    public void borrarTodasImagenesGaleria() {
        // Same folder as the one built by guardarImagenAdjuntaGaleria, without the trailing
        // separator, and it depends on the same storage state at call time.
        String rutaArchivo = getDirBaseGaleria() + File.separator + "Tokapp";
        File d = new File(rutaArchivo);
        if (!d.exists())
            return;
        deleteRecursive(d);
        // Rescans the deleted path so the gallery drops its entries for the removed images.
        MediaScannerConnection.scanFile(ApplicationService.getAppContext(),
                new String[]{rutaArchivo}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Depth-first deletion: children are removed before their parent because File.delete fails on
     * a non-empty directory. Failures are not reported.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    @Override
    public void borrarTodasImagenesAdjuntas() {
        // Removes the whole attachments folder, including every per-conversation subfolder created
        // by guardarImagenAdjunta.
        String rutaArchivo = dirImagenesAjuntas();
        File d = new File(rutaArchivo);
        if (!d.exists())
            return;
        deleteRecursive(d);
    }

    /**
     * Devuelve un listado de nombres de archivos almacenados en carpeta
     *
     * @param rutaImagen Un elemento de la colección para que se devuelva su carpeta
     * @return SparseArray de Strings con rutas
     */
    @Override
    public SparseArray<String> listaImagenesDirectorio(String rutaImagen) {
        // Returns null for null input, not an empty array, and an empty array when the folder is
        // gone. Keys run 0..n-1 in File.list order, and values are "<parent>/<name>" for every
        // entry, folders included.
        SparseArray<String> result = new SparseArray<>();
        if (rutaImagen == null)
            return null;
        File img = new File(rutaImagen);
        String rutaPadre = img.getParent();
        File dir = new File(rutaPadre);
        // For example, "/c/Tmp/a.jpg" in a folder holding a.jpg and b.jpg yields {0:
        // "/c/Tmp/a.jpg", 1: "/c/Tmp/b.jpg"}. File.list returns null when the folder is missing,
        // and the loop condition handles that.
        String[] listArchivos = dir.list();
        for (int i = 0; listArchivos != null && i < listArchivos.length; i++) {
            result.put(i, rutaPadre + "/" + listArchivos[i]);
        }
        return result;
    }

    /**
     * Guarda imagen adjunta en directorio temporal
     */
    @Override
    public String guardarImagenTemporal(InputStream bmp, String nombreArchivo) {
        // Overload for raw bytes. The stream is copied as-is under a ".jpg" name whatever its
        // actual format.
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirImagenesTemporales();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Tmp");
            }
            rutaArchivo = dir + nombreArchivo + ".jpg";
            escribirArchivo(bmp, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    @Override
    public String guardarVideo(InputStream stream, String nombreArchivo) {
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirVideosAjuntos();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Videos");
            }
            // Videos always get a ".mp4" name, and a thumbnail with the same nombreArchivo goes to
            // a separate folder, so the two do not collide.
            rutaArchivo = dir + nombreArchivo + ".mp4";
            escribirArchivo(stream, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    @Override
    public String guardarThumbVideo(InputStream stream, String nombreArchivo) {
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirThumbVideosAjuntos();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("ThumbVideos");
            }
            rutaArchivo = dir + nombreArchivo + ".jpg";
            escribirArchivo(stream, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    @Override
    public String guardarThumbImagen(InputStream stream, String nombreArchivo) {
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirThumbsImagenes();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Thumbs");
            }
            rutaArchivo = dir + nombreArchivo + ".jpg";
            escribirArchivo(stream, dir, rutaArchivo);
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
        return rutaArchivo;
    }

    @Override
    public String estaDescargadaImagenEnTmp(String nombreArchivo) {
        String rutaArchivo = null;
        try {
            String dir = PhoneServices.ExternalStorage().dirImagenesTemporales();
            File dirFile = new File(dir);
            dirFile.mkdirs();
            if (!dirFile.canWrite()) {
                dir = obtenerDirInterna("Tmp");
            }
            rutaArchivo = dir + nombreArchivo + ".jpg";
            File existeFile = new File(rutaArchivo);
            if (!(existeFile.exists() && !existeFile.isDirectory()))
                rutaArchivo = null;
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
            rutaArchivo = null;
        }
        return rutaArchivo;
    }

    /**
     * Starts a new thread for each call and returns at once, without any result. Write failures
     * are logged only at debug level, so callers cannot tell whether the file was saved.
     */
    @Override
    public void GuardarBitmapAsync(Bitmap imagen, String rutaArchivo) {
        Runnable tarea = new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                imagen.compress(Bitmap.CompressFormat.PNG, 100, baos);
                File fileImagen = new File(rutaArchivo);
                try {
                    // The folder is taken from the parent of the given path, and escribirArchivo
                    // creates it when it is missing.
                    escribirArchivo(baos, fileImagen.getParent(), rutaArchivo);
                } catch (IOException e) {
                    Services.logger().debug("ExternalStorageService.GuardarBitmapAsync", e.getMessage());
                }
            }
        };
        Thread hiloTarea = new Thread(tarea);
        hiloTarea.start();
    }
}

/*
 * Storage contract for the app's media. Getters name a folder for each kind of file. Delete
 * methods clear a whole folder or a single image. Save methods write a Bitmap, a Base64 string or
 * an InputStream under a name or id and return a String.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.InputStream;

public interface IExternalStorageService {
	String dirVideosAjuntos() ;
	String dirThumbVideosAjuntos() ;
	String dirImagenesAjuntas() ;
	String dirThumbsImagenes();
	String dirImagenesGrupos() ;
	String dirImagenesContactos() ;
	String dirImagenesSectores();
	String dirImagenesTemporales();

	void borraCarpetaTemporal() ;
	void borrarTodasImagenesGaleria() ;
	void borrarTodasImagenesAdjuntas() ;
	void borraImagen(String path) ;
	/**
	 * Gallery and non-gallery variants take the same Bitmap, name and conversation id.
	 */
	String guardarImagenAdjuntaGaleria(Bitmap bitmap, String nombre, String idConversacion);
	String guardarImagenAdjunta(Bitmap bitmap, String nombre, String idConversacion);
	String guardarImagenGrupo(Bitmap bitmap, int idGrupo);
	String guardarFotoContacto(int idContacto, String base64) ;
	String guardarBitmapSector(Bitmap bitmap, String imagenTag);
	/**
	 * Unlike the other save methods, this one returns nothing and takes the target path from the
	 * caller.
	 */
	void GuardarBitmapAsync(Bitmap bitmap, String path) ;
	String guardarImagenTemporal(Bitmap bitmap, String nombre) ;
	/**
	 * Overload of the Bitmap variant above that reads the data from a stream instead.
	 */
	String guardarImagenTemporal(InputStream streamEntrada, String nombre);
	String guardarVideo(InputStream streamEntrada, String nombre) ;
	String guardarThumbImagen(InputStream streamEntrada, String nombre) ;
	String guardarThumbVideo(InputStream streamEntrada, String nombre) ;
	/**
	 * Results come back in a SparseArray, so each path is keyed by an int rather than held in a
	 * list.
	 */
	SparseArray<String> listaImagenesDirectorio(String directorio);
	String estaDescargadaImagenEnTmp(String path);

}

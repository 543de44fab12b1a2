/*
 * Declares the geographic server calls: geocoding and reverse geocoding, sector lists and images,
 * nearby-location search, comments, ratings, and offer and company lookups. Some methods return
 * their result directly. Those named Async or taking an IAction pass the result to a callback
 * instead and return void.
 */
package com.QuariMex.Layers.FisicoLayer.WebService.Contrato;

import android.graphics.Bitmap;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.ComentarioModel;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;

import java.util.ArrayList;

public interface IGeoWebService {
    GeoPosicionModel getLocationFromAddress(String direccion);
    ArrayList<SectorModel> getSectores(String hashSectores);
    String getDireccion(GeoPosicionModel geoPosicion);
    /**
     * Returns one page, chosen by pagina. It is the only method here that declares a checked
     * exception.
     */
    ArrayList<UbicacionModel> getUbicacionesCercanas(GeoPosicionModel ubicacion, int radio, int idSector, String textoBusqueda, int pagina) throws Exception;
    void getComentariosAsync(final UbicacionModel centro, final IAction<ArrayList<ComentarioModel>> callback);
    void cargarImagen(final int idImagen, final int tipo, IAction<Object> callback);
    void enviarComentarioUbicacion(final UbicacionModel centro, final String comentario, final String rutaFoto, final IAction<Boolean> callback);
    void enviarPuntuacionUbicacion(final UbicacionModel centro, final float puntos, final IAction<Boolean> callback);

    Bitmap cargarImagenSector(final int idSector);
    /**
     * The callback takes a single UbicacionModel, unlike the paged getUbicacionesCercanas, which
     * returns a list. detenerBusqueda is declared alongside to stop such a search.
     */
    void lanzarGetUbicacionesCercanas(final GeoPosicionModel ubicacion, final int radio, final int idSector, final String textoBusqueda, final IAction<UbicacionModel> callback);
    void detenerBusqueda();
    String getImageUrl(int idImagen);
    /**
     * Both single lookups, by offer id and by company id, deliver a UbicacionModel. The company's
     * offers come as a list.
     */
    void getOfertaByIdAsync(final int idOfertaDestino, final IAction<UbicacionModel> callback);
    void getEmpresaByIdAsync(final int idEmpresaDestino, final IAction<UbicacionModel> callback);
    void getOfertasEmpresaAsync(final int idEmpresaDestino, final IAction<ArrayList<UbicacionModel>> callback);
}

/*
 * Location and business lookup. Nearby searches and lookups by company or offer id deliver
 * UbicacionModel values to f, while getOfertasEmpresaAsync delivers a whole ArrayList.
 * detenerBusqueda takes no arguments, and getListaSectores returns its SectorModel list
 * synchronously.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;

import java.util.ArrayList;

public interface IUbicacionesService {
    void detenerBusqueda();
    ArrayList<SectorModel> getListaSectores();
    /**
     * The overload without a GeoPosicionModel declares Exception, while the overload taking
     * posActual declares none. Both take the radius in metres, a sector id and a company name.
     */
    void getUbicacionesCercanas(int radioEnMetros, int idSector, String nombreEmpresa, IAction<UbicacionModel> f) throws Exception;
    void getUbicacionesCercanas(GeoPosicionModel posActual,int radioEnMetros, int idSector, String nombreEmpresa, IAction<UbicacionModel> f);
    void getEmpresaById(int idEmpresa, IAction<UbicacionModel> f);
    void getOfertaById(int idOferta, IAction<UbicacionModel> f);
    /**
     * Passes an untyped Object to f, so callers must cast it to use it as a specific type.
     */
    void cargarImagen(int id, int tipo, IAction<Object> f);
    /**
     * The rating is a float, and the result reaches f as an Integer.
     */
    void enviarPuntuacionUbicacion(final UbicacionModel ubicacion, final float ratingValue, IAction<Integer> f);
    void enviarComentarioUbicacion(final UbicacionModel ubicacion, final String comentario, final String nickUsuario, IAction<Boolean> f);
    void getOfertasEmpresaAsync(int id, IAction<ArrayList<UbicacionModel>> f);
}

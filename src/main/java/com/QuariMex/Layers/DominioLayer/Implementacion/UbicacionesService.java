/*
 * Passes location requests to the geo web service, and ratings to the general web service. The
 * phone layer supplies the current position and the sector list. Results come back through the
 * supplied IAction delegate, except the sector list, which is returned directly. The overload
 * without a position reads the current one first and then calls the overload that takes a
 * position, so a failure to read it is thrown before any request is made.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IUbicacionesService;
import com.QuariMex.Layers.DominioLayer.Modelo.GeoPosicionModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.DominioLayer.Modelo.UbicacionModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;

public class UbicacionesService implements IUbicacionesService {

    /**
     * IMAGEN_IMAGEN and IMAGEN_THUMB reuse values 1 and 0, as do TIPO_OFERTA and TIPO_CUALQUIERA,
     * so a number alone does not show which group it belongs to.
     */
    public static final int IMAGEN_IMAGEN = 1;
    public static final int TIPO_OFERTA = 1;
    /**
     * Unlike the other constants this field is not final, so its value can be reassigned at run
     * time.
     */
    public static int TIPO_CUALQUIERA = 0;
    public static final int TIPO_EMPRESA = 2;
    public static final int IMAGEN_THUMB = 0;

    @Override
    public void getUbicacionesCercanas(GeoPosicionModel posicion, int radioEnMetros, int idSector, String filtro, IAction<UbicacionModel> delegado) {
        WebServiceServices.geoWeb().lanzarGetUbicacionesCercanas(posicion, radioEnMetros, idSector, filtro, delegado);
    }

    @Override
    public void getUbicacionesCercanas(int radioEnMetros, int idSector, String filtro, IAction<UbicacionModel> delegado) throws Exception {
        // Reads the device's current position; an exception here propagates to the caller before
        // anything is sent.
        GeoPosicionModel posicionActual = PhoneServices.geo().getPosicionActual();

        this.getUbicacionesCercanas(posicionActual, radioEnMetros, idSector, filtro, delegado);
    }

    @Override
    public void cargarImagen(int id, int tipo, IAction<Object> delegado) {
        WebServiceServices.geoWeb().cargarImagen(id, tipo, delegado);
    }

    @Override
    public void detenerBusqueda() {

        // Asks the geo web service to stop its current search.
        WebServiceServices.geoWeb().detenerBusqueda();
    }

    @Override
    public void enviarPuntuacionUbicacion(UbicacionModel seccion, float numeroEstrellas, IAction<Integer> delegado) {
        WebServiceServices.Web().enviarPuntuacionUbicacion(seccion, numeroEstrellas, delegado);
    }
    @Override
    public ArrayList<SectorModel> getListaSectores() {
        // Returned synchronously from the phone layer rather than through a delegate.
        return PhoneServices.sectores().getSectores();
    }

    @Override
    public void getEmpresaById(int id, IAction<UbicacionModel> delegado) {
        WebServiceServices.geoWeb().getEmpresaByIdAsync(id,delegado);
    }

    @Override
    public void getOfertasEmpresaAsync(int idEmpresa, IAction<ArrayList<UbicacionModel>> delegado) {
        WebServiceServices.geoWeb().getOfertasEmpresaAsync(idEmpresa, delegado);
    }

    @Override
    public void enviarComentarioUbicacion(UbicacionModel ubicacion, String comentario, String autor, IAction<Boolean> delegado) {
        WebServiceServices.geoWeb().enviarComentarioUbicacion(ubicacion, comentario, autor, delegado);
    }

    @Override
    public void getOfertaById(int id, IAction<UbicacionModel> delegado) {
        WebServiceServices.geoWeb().getOfertaByIdAsync(id, delegado);
    }


}

/*
 * Serves sector data from local storage and caches only the list of sector names in memory.
 * sincronizar starts a refresh and clears that cache, so the next getSectoresNombres reads storage
 * again. cargaInicial asks for a refresh only when the stored profile has no sector hash.
 * getSectores reads storage on every call.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.ISectores;

import java.util.ArrayList;

public class Sectores implements ISectores {

    private ArrayList<String> _nombresSector;

    public Sectores() {

    }

    @Override
    public void sincronizar() {
        LocalStorageServices.sectores().sincronizarAsync();
        _nombresSector = null;
    }

    @Override
    public void cargaInicial() {
        try {
            PerfilModel perfil = LocalStorageServices.localStorage().getPerfil();

            if (perfil.hash_sectores == null) {
                sincronizar();
            }
        } catch (Exception ex) {
            // A null profile or a storage failure is logged and swallowed, so startup goes on
            // without a sync.
            Services.logger().registrarExcepcion(ex);
        }
    }

    @Override
    public ArrayList<String> getSectoresNombres() {
        // Null means "not loaded". A loaded empty list stays cached until the next sincronizar.
        if (_nombresSector == null) {
            _nombresSector = LocalStorageServices.sectores().getNombresSectores();
        }

        return _nombresSector;
    }

    @Override
    public ArrayList<SectorModel> getSectores() {
        return LocalStorageServices.sectores().getSectores();
    }

}

package com.QuariMex.Layers.DominioLayer.Contrato;

import android.content.ContentValues;

import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;

import java.util.ArrayList;

public interface ICacheService {
    /**
     * The cache entry is named by three strings; a ContentValues row and a sector list are
     * supplied together.
     */
    void actualizarCache(String zona, String apartado, String nombreColeccion, ContentValues valor, ArrayList<SectorModel> mapa);
    void setActualizarCache();
}

package com.QuariMex.Layers.DominioLayer.Contrato;

import android.content.ContentValues;

import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;

import java.util.ArrayList;

public interface ICacheService {
    /**
     * Takes the server's emoticon, sector and global hashes together with the emoticon rows and
     * the sector list.
     */
    void actualizarCache(String hash_emoticonos, String hash_sectores, String hashGlobal, ContentValues emoticonos, ArrayList<SectorModel> sectores);
    void setActualizarCache();
}

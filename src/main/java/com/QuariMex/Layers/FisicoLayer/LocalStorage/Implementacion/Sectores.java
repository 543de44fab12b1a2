/*
 * Syncs sector data from the geo web service into local storage and reads it back. The sync runs
 * on a new thread: it fetches sectors for the profile's hash_sectores, then downloads each
 * sector's image to external storage. It then saves the sectors to the database and persists the
 * profile. The reader methods take names, models and image paths from DatabaseService, and
 * getImagenSector decodes the stored image file.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.ISectores;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import java.util.ArrayList;

public class Sectores implements ISectores {
  public Sectores() {
  }

  public void sincronizarAsync() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          PerfilModel perfil = LocalStorageServices.localStorage().getPerfil();
          ArrayList<SectorModel> sectores = WebServiceServices.geoWeb().
              getSectores(perfil.hash_sectores);

          // An empty result changes nothing, so the database and the profile keep their current
          // state.
          if (sectores.size() > 0) {
            // Images are fetched first so that each ImagenSector path is set on the models before
            // they are saved.
            descargaImagenesSectores(sectores);
            LocalStorageServices.DatabaseService().guardarSectores(sectores);
            LocalStorageServices.localStorage().persistePerfil();
          }
        } catch (Exception e) {
          // A failure in any step is logged and ends the sync; steps already done are not undone.
          Services.logger().registrarExcepcion(e);
        }
      }
    });

    thread.start();
  }

  public void descargaImagenesSectores(ArrayList<SectorModel> sectores) {
    for (int i = 0; i < sectores.size(); i++) {
      Bitmap imagen = WebServiceServices.geoWeb().cargarImagenSector(sectores.get(i).
          IdSector);

      // A sector whose image fails to load keeps its previous ImagenSector value.
      if (imagen != null) {
        // The file is named after IdSector, and the path returned by the storage service is what
        // gets saved with the sector.
        String imagenPath = PhoneServices.ExternalStorage().guardarBitmapSector(imagen,
            sectores.get(i).IdSector + "");
        sectores.get(i).ImagenSector = imagenPath;
      }
    }
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.ISectores#getImagenSector(int)
   */
  @Override
  public Bitmap getImagenSector(int idSector) {
    String path = LocalStorageServices.DatabaseService().getImagenSector(idSector);

    // A sector with no stored path has no image.
    if (path == null) {
      return null;
    }

    // The value stored for the sector is the path of the image file saved by the sync.
    return BitmapFactory.decodeFile(path);
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.ISectores#getNombresSectores()
   */
  @Override
  public ArrayList<String> getNombresSectores() {
    return LocalStorageServices.DatabaseService().getNombresSectores();
  }

  /* (non-Javadoc)
   * @see com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato.ISectores#getSectores()
   */
  @Override
  public ArrayList<SectorModel> getSectores() {
    return LocalStorageServices.DatabaseService().getSectores();
  }
}

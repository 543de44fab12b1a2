package com.QuariMex.Layers.DominioLayer.Implementacion;

import android.content.ContentValues;

import com.QuariMex.Layers.DominioLayer.Contrato.ICacheService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.DominioLayer.Modelo.SectorModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.flavors.applicationFlavor;

import java.util.ArrayList;

/**
 * Servicio para sincronizar la cache de manera transparente.
 * El cliente tiene guardado un identificador global de la version de la cache, luego
 * hay versiones individuales para los distintos componentes que puedan ser actualizados
 * (emoticonos, sectores). Segun el hash individual sea diferente al de
 * servidor, se actualizara el modulo individual.
 *
 * Mientras se esta actualizando la cache se dan las ordenes de actualizar los componentes
 * individuales y el hash global queda a null; al terminar se guarda el hash global.
 */
public class CacheService implements ICacheService {
	/**
	 * True only while actualizarCache runs; setActualizarCache checks it and ignores refresh
	 * requests made during an update.
	 */
	private boolean _actualizando = false;

	@Override
	public void setActualizarCache()
	{

		// Si no se esta actualizando, marcar sucia la cache y pedir su actualizacion
		if(!_actualizando)
		{
			PerfilModel perfil = Services.registro().getPerfil();
			perfil.globalHash = null;
			// Clearing hash_sectores makes the next actualizarCache reload sectors even if the
			// server hash has not changed.
			perfil.hash_sectores = null;
			LocalStorageServices.localStorage().persistePerfil();
			WebServiceServices.Web().actualizarCacheAsync();
		}
	}

	@Override
	public void actualizarCache(String hash_emoticonos,
							   String hash_sectores,
							   String hashGlobal, ContentValues emoticonos,
							   ArrayList<SectorModel> sectores)
	{
		_actualizando = true;
		boolean faltanComponentes = false;
		PerfilModel perfil = Services.registro().getPerfil();

		// The global hash is cleared and persisted before any component is rewritten, so an
		// interrupted update leaves the cache marked dirty.
		perfil.globalHash = null;
		LocalStorageServices.localStorage().persistePerfil();

		if(perfil.hash_emoticonos == null || !perfil.hash_emoticonos.equals(hash_emoticonos))
		{
			LocalStorageServices.DatabaseService().guardarTabla(emoticonos);
			perfil.hash_emoticonos = hash_emoticonos;
			faltanComponentes = true;
		}
		if(perfil.hash_sectores == null || !perfil.hash_sectores.equals(hash_sectores))
		{
			// hash_sectores is updated only after the images are downloaded and the sectors are
			// saved.
			LocalStorageServices.sectores().descargaImagenesSectores(sectores);
			LocalStorageServices.DatabaseService().guardarSectores(sectores);
			perfil.hash_sectores = hash_sectores;
			if( applicationFlavor.EsSchool)
				perfil.sectoresSchoolDescargados = 1;
			faltanComponentes = true;
		}
		if(faltanComponentes)
		{
			// Marca "limpiado" todo el proceso
			perfil.globalHash = hashGlobal;
			LocalStorageServices.localStorage().persistePerfil();
		}

		_actualizando = false;
	}
}

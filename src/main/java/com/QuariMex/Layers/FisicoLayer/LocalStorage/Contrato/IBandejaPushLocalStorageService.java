package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;

/**
 * Push notification store keyed by pushId. Both operations may throw.
 */
public interface IBandejaPushLocalStorageService {
	
	void pushMensaje(int pushId , String notificacion) throws Exception;
	PushModel popMensaje(int pushId) throws Exception;
	
}

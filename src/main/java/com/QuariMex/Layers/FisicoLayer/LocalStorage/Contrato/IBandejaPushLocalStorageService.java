package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.PushModel;

/**
 * Push notification store keyed by tipo. Both operations may throw.
 */
public interface IBandejaPushLocalStorageService {
	
	void pushMensaje(int tipo , String notificacion) throws Exception;
	PushModel popMensaje(int tipo) throws Exception;
	
}

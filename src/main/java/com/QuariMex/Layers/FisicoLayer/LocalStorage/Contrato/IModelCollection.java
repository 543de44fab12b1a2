package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import java.util.ArrayList;

/**
 * IModelCollection : Contrato para las colecciones de modelos
 */
public interface IModelCollection
{
	/**
	 * modelos is a static final null constant, not per-instance storage.
	 */
	public ArrayList<IModel> modelos = null;

	public IModel getModel(int i);
	
	public void delete();
	
	public Object search(String string, String field, String valor);
	
}

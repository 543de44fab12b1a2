/*
 * Contract for data modelers that create, find, fill, save, delete and destroy records described
 * by field maps.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import java.util.Map;

/**
 * IDataModeler : Contrato para los modelos de datos
 */
public interface IDataModeler
{
	/**
	 * Interface fields are implicitly static final, so dbModel and table are always null and
	 * cannot be set by implementations.
	 */
	public Object dbModel = null;
	public String table = null;
	
	public boolean loaded();
	public boolean loadedOrException();
	
	public int create(Map<String, Object> campos);
	
	public IModel find(int id);
	public IModel findOrFail(int id);
	public Object search(String string, String field,	String id);
	
	public void fill(Map<String, Object> attr);

	public void save();
	public void delete();
	public void destroy();

}

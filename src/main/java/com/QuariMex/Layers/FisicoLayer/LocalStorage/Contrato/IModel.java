/*
 * Contract for models with create, fill, save and delete operations.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import java.util.Map;

/**
 * IModel : Contrato para los modelos
 */
public interface IModel
{
	/**
	 * These fields are static final constants shared by all implementations, not per-instance
	 * state.
	 */
	public String table = null;
	public String[] fillColumns = {};
	public Map<String, String> modelColumns = null;
	public boolean persisted = false;
	public Map<String, Object> modelData = null;

	public void create();
	
	public void fill();
	public void save();
	public void delete();
}

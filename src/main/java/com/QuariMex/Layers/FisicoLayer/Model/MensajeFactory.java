/*
 * Data model factory for the mensajes table; the table name is set before loadColumnNames is
 * called.
 */
package com.QuariMex.Layers.FisicoLayer.Model;

import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DataModelFactory;

public class MensajeFactory extends DataModelFactory {
	public MensajeFactory(){
		table = "mensajes";
		loadColumnNames();
	}
}

/*
 * Contract for reading the device's contacts: an async discovery that reports through a callback,
 * phone and mail lists, and a name lookup.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;

import java.util.ArrayList;

public interface IContactosService {
	void descubrirContactosAsync(IAction<ContactoModel> onFinish);

    ArrayList<ArrayList<String>> getTelefonosMail() throws Exception;

	String getNombreContactoPorTelefonoOMail(ContactoModel contacto);

}

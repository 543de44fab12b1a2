/*
 * Contract for storing the user profile. Persistence can be synchronous or asynchronous, and
 * getPerfil and guardarEstadoPush declare Exception.
 */
package com.QuariMex.Layers.FisicoLayer.LocalStorage.Contrato;

import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;

public interface IRegistroLocalStorageService {

	void persistePerfilAsync();

	void setPerfil(PerfilModel perfil);
	void persistePerfil();

	PerfilModel getPerfil() throws Exception;
	PerfilModel getPerfilCargado();


	void guardarEstadoPush() throws Exception;

	//-------------------------Login
	void borrarTodo() ;

}

package com.QuariMex.Layers.DominioLayer.Modelo;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;

//Clase abstracta base para todos los tipos soportados de adjuntos
public abstract class AdjuntoModel 
{
	/**
	 * Type code that tells the attachment subclasses apart.
	 */
	public abstract int getTipo();
	/**
	 * Some subclasses never call the delegate, so callers cannot count on a reply.
	 */
	public abstract void getMensajePorDefectoAsync(IAction<String> delegado);	
}

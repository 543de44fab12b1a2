/*
 * Plain data holder pairing an interlocutor type code with its id.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

// Conversacion entre dispositivos
public class ConversacionModel 
{
	public int tipoInterlocutor;
	public int idInterlocutor;
}

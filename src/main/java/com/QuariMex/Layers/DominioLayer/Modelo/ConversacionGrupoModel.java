package com.QuariMex.Layers.DominioLayer.Modelo;

//Conversacion en modo grupal vinculada con un contacto remoto que encapsula a todos los integrantes
//de dicho grupo
public class ConversacionGrupoModel extends ConversacionModel
{
}

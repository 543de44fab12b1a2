package com.QuariMex.Layers.DominioLayer.Modelo;

//Conversacion con un contacto privado en particular
public class ConversacionContactoModel extends ConversacionModel
{
}

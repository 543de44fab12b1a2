/*
 * Plain data holder for a group's id, name, creation date string and two flags.
 */
package com.QuariMex.Layers.DominioLayer.Modelo;

public class GrupoMultidifusionModel {
    public int id;
    public boolean difusion;
    public String nombre;
    public boolean integrante;
    public String fechaCreacion;
}

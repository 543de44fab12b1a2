package com.QuariMex.Layers.DominioLayer.Contrato;

/**
 * Interfaz genérica que llaman las operaciones asíncronas que necesitan ejecutar código al resolverla
 */
public interface IAction<T> {
    /**
     * One abstract method only, so a lambda can implement it.
     */
    void Do(T obj);
}

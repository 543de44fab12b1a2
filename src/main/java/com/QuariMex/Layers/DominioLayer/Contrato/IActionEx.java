/*
 * Callback pair for async work: Do receives the result, and Error receives the exception when the
 * work fails.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

public interface IActionEx<T> {
    void Do(T result);
    void Error(Exception ex);
}

/*
 * Login contract. The current and minimum version strings are set and then compared through
 * hayActualizacion and esVersionObsoleta. Both Login overloads return nothing and deliver an
 * Integer or an exception through IActionEx.
 */
package com.QuariMex.Layers.DominioLayer.Contrato;

import java.util.HashMap;

public interface ILoginService {
    void setVersionActual(String s);

    void setVersionMinima(String s);

    boolean hayActualizacion();
    boolean esVersionObsoleta();

    HashMap<String, String> BuscarCentros(String nombreCentro);

    void verificarIntranet(String usuario, String clave, String centro, IAction<String[]> f);

    void Login(IActionEx<Integer> f);
    void Login(String usuario, String clave, IActionEx<Integer> f);
}

/*
 * Forwards a suggestion's text and author to the web service, whose result reaches the caller
 * through the Boolean delegate; nothing is checked or kept here.
 */
package com.QuariMex.Layers.DominioLayer.Implementacion;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.ISugerencias;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

public class SugerenciasService implements ISugerencias {
    @Override
    public void enviaSugerencia(String texto, String autor, IAction<Boolean> delegado) {
        WebServiceServices.Web().enviarSugerencia(texto, autor, delegado);
    }
}

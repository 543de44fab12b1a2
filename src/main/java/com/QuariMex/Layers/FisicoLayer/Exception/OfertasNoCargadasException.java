/*
 * Checked exception without message or cause, identified by its type alone.
 */
package com.QuariMex.Layers.FisicoLayer.Exception;

public class OfertasNoCargadasException extends Exception
{
    private static final long serialVersionUID = 9067304436747295710L;

    public OfertasNoCargadasException(){}
	
}

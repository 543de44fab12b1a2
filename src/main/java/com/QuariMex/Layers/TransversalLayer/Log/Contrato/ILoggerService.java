package com.QuariMex.Layers.TransversalLayer.Log.Contrato;

public interface ILoggerService {
    /**
     * Reqistra un debug. Solo realiza acciones si esta el modo debug activado.
     * @param tag
     * @param mensaje
     */
    public void debug(String tag, String mensaje);

    /**
     * Registra la excepcion en el log o remotamente. Depende de si esta en debug o en release.
     * @param excepcion
     */
    public void registrarExcepcion(Exception excepcion);
}

package com.QuariMex.pulpiandroid;

/**
 * Tagged messages. The only trace of them in the code is this flag, which a saved group clears
 * before its conversation opens; no screen or list of tagged messages exists.
 */
public final class MensajesEtiquetados {
    public static boolean taggedMode;
}

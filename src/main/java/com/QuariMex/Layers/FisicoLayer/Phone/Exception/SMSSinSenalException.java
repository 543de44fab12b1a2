/*
 * Checked exception with no members; only its type carries meaning.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Exception;

public class SMSSinSenalException extends Exception {
}

/*
 * Logs an exception's message at debug level under a fixed tag. A null exception logs nothing, and
 * a null message is logged as the text null.
 */
package com.QuariMex.pulpiandroid;

import android.util.Log;

public final class ErrorLogRunnable implements Runnable {
    public final Exception exception;

    public ErrorLogRunnable(Exception exception) {
        this.exception = exception;
    }

    @Override
    public void run() {
        if (exception != null) {
            Log.d("Editar pais --", String.valueOf(exception.getMessage()));
        }
    }
}

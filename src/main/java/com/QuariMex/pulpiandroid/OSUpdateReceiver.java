/*
 * On each broadcast it receives, it sets SKIP_PROTECTED_APPS_MESSAGE to false in the
 * PROTECTED_APPS preferences, undoing any earlier choice to skip that message.
 */
package com.QuariMex.pulpiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.PreferencesService;

public class OSUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, final Intent intent) {
        SharedPreferences.Editor editor = Services.preferences().getEditor(PreferencesService.PROTECTED_APPS);
        editor.putBoolean(PreferencesService.SKIP_PROTECTED_APPS_MESSAGE, false);
        editor.apply();
    }
}

package com.QuariMex.pulpiandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import config.ConfigProvider;
import app.payment.AppSettings;
import app.payment.ConfigStore;

public class OSUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, final Intent intent) {
        Context applicationContext = ApplicationService.context;
        ((ConfigStore) ConfigProvider.getStore()).setProtectedAppsInfo(true);
        SharedPreferences.Editor editor = AppSettings.editPreferences("ProtectedApps");
        editor.putBoolean("skipProtectedAppsMessage", false);
        editor.apply();
    }
}

package com.QuariMex.pulpiandroid;

/**
 * Inverts the checked state of the notification settings switch.
 */
public final class SwitchToggleRunnable implements Runnable {
    public final Notificaciones.SettingsViews views;

    public SwitchToggleRunnable(Notificaciones.SettingsViews views) {
        this.views = views;
    }

    @Override
    public final void run() {
        views.previewSwitch.setChecked(!views.previewSwitch.isChecked());
    }

}

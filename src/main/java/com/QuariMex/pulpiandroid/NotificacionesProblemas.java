/*
 * Shows whether the app's notification channel is usable and lets the user choose whether to keep
 * being warned about it. onCreate binds the views, and updateProblemState asks
 * comprobarCanalNotificaciones for the channel state. It then shows the OK panel or the warning
 * with a no-sound or low-importance explanation and a settings button. updateProblemState runs
 * again on return with request code 1. onStop writes the checkbox back to preferences as the skip
 * flag that Notificaciones reads before showing its warning.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.QuariMex.tokappschool.R;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;

import clicklisteners.ActionClickListener;
import errors.LowImportanceChannelException;
import exceptions.SilentChannelException;
import ui.BaseActivity;

public class NotificacionesProblemas extends BaseActivity {
   
    public static final int DEFAULT_CODE=0;

    /**
     * Created with the activity but filled only in onCreate. onStop reads its checkbox, so it
     * relies on onCreate having run.
     */
    public ProblemViews views = new ProblemViews();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones_problemas);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_notificaciones_problemas);
        }

        views.okLayout = (LinearLayout) findViewById(R.id.ok);
        views.warningLayout = (LinearLayout) findViewById(R.id.aviso);
        views.noSoundLayout = (LinearLayout) findViewById(R.id.sin_sonido);
        views.lowImportanceLayout = (LinearLayout) findViewById(R.id.importancia_baja);
        views.settingsButton = (Button) findViewById(R.id.ajustes);
        views.showWarningCheckBox = (CheckBox) findViewById(R.id.cbMostrarAviso);

        // The settings button is shown only in the two problem branches of updateProblemState.
        views.settingsButton.setOnClickListener(new ActionClickListener(this,8));
        this.updateProblemState();
    }
    public final void updateProblemState() {
        // The checkbox shows the inverse of the skip flag. A set skip flag leaves the box
        // unchecked.
        views.showWarningCheckBox.setChecked(!Services.preferences().getSaltarAvisoProblemasNotif());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // No exception means the channel is fine. SilentChannelException shows the no-sound panel
                // and LowImportanceChannelException the low-importance panel, the same mapping as in
                // Notificaciones.
                PhoneServices.GCM().comprobarCanalNotificaciones(this);
                // On success noSoundLayout and lowImportanceLayout are left as they were. Only
                // okLayout, warningLayout and settingsButton change.
                this.views.okLayout.setVisibility(View.VISIBLE);
                views.warningLayout.setVisibility(View.GONE);
                views.settingsButton.setVisibility(View.GONE);
            } catch (SilentChannelException ex1) {
                views.okLayout.setVisibility(View.GONE);
                views.noSoundLayout.setVisibility(View.VISIBLE);
                views.lowImportanceLayout.setVisibility(View.GONE);
                views.warningLayout.setVisibility(View.VISIBLE);
                views.settingsButton.setVisibility(View.VISIBLE);
            } catch (LowImportanceChannelException ex2) {
                views.okLayout.setVisibility(View.GONE);
                views.noSoundLayout.setVisibility(View.GONE);
                views.lowImportanceLayout.setVisibility(View.VISIBLE);
                views.warningLayout.setVisibility(View.VISIBLE);
                views.settingsButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Below API 26 there are no notification channels, so the OK state is always shown.
            views.okLayout.setVisibility(View.VISIBLE);
            views.warningLayout.setVisibility(View.GONE);
            views.settingsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the return from a screen where the channel may have been changed, so
        // the state is checked again.
        if (requestCode == 1) {
            this.updateProblemState();
        }
    }

    /**
     * Plain holder for the views bound in onCreate.
     */
    public final class ProblemViews {
        public LinearLayout okLayout;
        public LinearLayout warningLayout;
        public LinearLayout noSoundLayout;
        public LinearLayout lowImportanceLayout;
        public Button settingsButton;
        public CheckBox showWarningCheckBox;
        public ProblemViews() {
        }
    }


    @Override
    public final void onStop() {
        super.onStop();

        // Stores the inverse of the checkbox under skipavisoproblemasnotif: checked writes false,
        // unchecked writes true. apply() writes in the background.
        if(views.showWarningCheckBox.isChecked()){
            SharedPreferences.Editor pr =  Services.preferences().getEditor(Services.preferences().getPreferencesName());
            pr.putBoolean("skipavisoproblemasnotif", false);
            pr.apply();
        }else{
            SharedPreferences.Editor pr = Services.preferences().getEditor(Services.preferences().getPreferencesName());
            pr.putBoolean("skipavisoproblemasnotif", true);
            pr.apply();
        }

    }
}

/*
 * Lets the user edit notification preferences stored in the profile (PerfilModel) and warns about
 * misconfigured notification channels. onCreate fills the switches from the cached profile, then
 * attaches one shared listener. Each switch change copies its state into that profile through a
 * SettingsViews sync method, which sets the changed flag. onStop runs every sync again and also
 * compares the two e-mail switches. If anything changed, it saves the profile locally and sends it
 * to the web service. onActivityResult applies a picked ringtone and re-runs the channel check
 * when returning with request codes 1 or 2, and onResume re-runs that check too.
 */
package com.QuariMex.pulpiandroid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;

import com.QuariMex.tokappschool.R;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;

import com.google.firebase.analytics.FirebaseAnalytics;
import clicklisteners.ActionClickListener;
import errors.LowImportanceChannelException;
import exceptions.SilentChannelException;
import ui.BaseActivity;

public class Notificaciones extends BaseActivity {

    /**
     * Built lazily by getViews. Besides the view references, it holds the cached profile and the
     * changed flag shared by every sync method.
     */
    public SettingsViews views;
    /**
     * Request code that onActivityResult treats as a ringtone picker result, read through
     * RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
     */
    public static final int DEFAULT_CODE=0;
    public FirebaseAnalytics analytics;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.notificaciones);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_notificaciones);
        }
        analytics = FirebaseAnalytics.getInstance(this);

        // getViews must run after setContentView, because it looks the views up with findViewById.
        views = this.getViews();
        views.getSettings();
        views.notificationSwitch.setChecked(views.getSettings().notificaciones);
        views.soundSwitch.setChecked(views.getSettings().sonidoEnNotificacion);
        views.vibrateSwitch.setChecked(views.getSettings().vibracionEnNotificacion);
        views.previewSwitch.setChecked(views.getSettings().vistaPreviaMensaje);
        views.soundSelectionSwitch.setChecked(views.getSettings().sonido_bici);
        views.emailCompanySwitch.setChecked(views.getSettings().avisosEmailEmpresa);
        views.emailPersonalSwitch.setChecked(views.getSettings().avisosEmailPersonal);
        // Listeners are attached only further down, so the setChecked calls above trigger no sync.
        // Resetting the flag means opening and closing the screen without edits saves nothing.
        views.changed = false;

        views.problemsLayout.setVisibility(View.GONE);
        // Wraps the existing text so the underline covers its full length, from 0 to length().
        Spannable spannableString = new SpannableString(views.problemDescription.getText().toString());
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        views.problemDescription.setText(spannableString);
        views.problemDescription.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(this,
                R.drawable.ic_aviso_telefono), null, null, null);

        this.checkNotificationProblems(views);

        // A single listener instance serves all five switches and dispatches on the view id.
        CheckedChangeListener lis = new CheckedChangeListener();
        views.notificationSwitch.setOnCheckedChangeListener(lis);
        views.soundSwitch.setOnCheckedChangeListener(lis);
        views.vibrateSwitch.setOnCheckedChangeListener(lis);

        views.previewLayout.setOnClickListener(new ActionClickListener(this, 13));
        views.previewSwitch.setOnCheckedChangeListener(lis);

        views.soundSelectionSwitch.setOnCheckedChangeListener(lis);

        Drawable play = AppCompatResources.getDrawable(this,
                R.drawable.flechaplay);
        views.playSoundImage.setImageDrawable(play);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            views.preOreoOptions.setVisibility(View.GONE);
        }

        views.restoreLayout.setOnClickListener(new ActionClickListener(this,7));
        views.selectSoundButton.setOnClickListener(new ActionClickListener(this,9));
        views.playSoundImage.setOnClickListener(new ActionClickListener(this,12));

        views.problemNotificationsLayout.setOnClickListener(new ActionClickListener(this,4));

        // The row that points to the system settings shows while the push token is not registered.
        PhoneServices.GCM().pushRegistradoAsync(new IActionEx<Boolean>() {
            @Override
            public void Do(Boolean registrado) {
                views.problemNotificationsLayout.setVisibility(registrado ? View.GONE : View.VISIBLE);
            }

            // A failed check leaves the row at its layout-defined visibility.
            @Override
            public void Error(Exception ex) {
            }
        });
        // A failing push sync is logged and does not stop onCreate.
        try {
            PhoneServices.GCM().sincronizarPushAsync();
        } catch (Exception e) {
            Services.logger().registrarExcepcion(e);
        }

        RelativeLayout ayudaNotificaciones = (RelativeLayout) findViewById(R.id.ayudaNotificaciones);
        ayudaNotificaciones.setOnClickListener(new ActionClickListener(this, 14));

    }

    /**
     * Views are looked up once and reused on later calls. Each cast must match the widget type in
     * the layout, or it throws ClassCastException. vibrateSwitch is the only plain Switch.
     */
    public final SettingsViews getViews() {
        if (this.views == null) {
            this.views = new SettingsViews();
            this.views.notificationSwitch = (SwitchCompat) findViewById(R.id.notificacionesAjuste);
            this.views.soundSwitch = (SwitchCompat) findViewById(R.id.notificacionesSonido);
            this.views.vibrateSwitch = (Switch) findViewById(R.id.notificacionesVibrar);
            this.views.previewLayout = (LinearLayout) findViewById(R.id.notificacionesVistaPrevia);
            this.views.previewSwitch = (SwitchCompat) findViewById(R.id.switchPrev);
            this.views.restoreLayout = (RelativeLayout) findViewById(R.id.notificacionesRestablecer);
            this.views.soundSelectionSwitch = (SwitchCompat) findViewById(R.id.toggleSeleccionSonido);
            this.views.selectSoundButton = (Button) findViewById(R.id.botonEspecificarSonido);
            this.views.playSoundImage = (ImageView) findViewById(R.id.reproducirSonidoBici );
            this.views.preOreoOptions = (LinearLayout) findViewById(R.id.opcionesPreOreo);
            this.views.problemsLayout = (LinearLayout) findViewById(R.id.problemas);
            this.views.problemDescription = (TextView) findViewById(R.id.descripcion_problema);
            this.views.emailCompanySwitch = (SwitchCompat) findViewById(R.id.avisosEmailEmp);
            this.views.emailPersonalSwitch = (SwitchCompat) findViewById(R.id.avisosEmailPer);
            this.views.problemNotificationsLayout = (RelativeLayout) findViewById(R.id.problemaNotificaciones);

        }
        return views;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Example: picking a sound sets sonido to the URI string. It then unchecks the switch,
        // whose listener runs syncSoundSelection. That sets sonido_bici to false and keeps sonido
        // because the switch is off. showNotification in NotificacionCaducidadJob then uses that
        // URI.
        if(resultCode == Activity.RESULT_OK && requestCode == DEFAULT_CODE) {

            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                SettingsViews views = this.getViews();
                String ring = uri.toString();
                // sonido must be stored before the switch changes. The switch listener runs
                // syncSoundSelection, which clears sonido whenever the switch is on.
                views.getSettings().sonido=ring;
                views.soundSelectionSwitch.setChecked(false);
                if(ring==null)views.soundSelectionSwitch.setChecked(true);

                views.changed=true;
            }else{
                // A null picked URI falls back to the bundled sound: sonido_bici ends up true and
                // sonido null.
                SettingsViews views = this.getViews();
                views.getSettings().sonido=null;
                // Unchecking first makes setChecked(true) fire the listener even if the switch was
                // already on. That clears sonido through syncSoundSelection.
                views.soundSelectionSwitch.setChecked(false);
                views.soundSelectionSwitch.setChecked(true);
                views.changed=true;
            }
        }else if(requestCode == 1 || requestCode == 2) {
            this.checkNotificationProblems(getViews());
        }
    }

    /**
     * Every menu item is reported as handled. Only Up (home) does something, which is to close the
     * screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }

    /**
     * Channel settings can change in system settings while this screen is in the background, so
     * the warning is refreshed on every return.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.checkNotificationProblems(getViews());
    }

    /**
     * comprobarCanalNotificaciones reports problems by throwing. Each exception type logs its own
     * analytics event. The panel is shown unless the skip preference that NotificacionesProblemas
     * edits is set. Below API 26 nothing is checked and the panel stays as it was.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void checkNotificationProblems(SettingsViews views) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Hidden first, so a problem fixed meanwhile no longer shows.
            views.problemsLayout.setVisibility(View.GONE);
            try {
                PhoneServices.GCM().comprobarCanalNotificaciones(this);
            } catch (SilentChannelException ex1) {
                analytics.logEvent("sett_notif_sin_sonido", null);
                if(!Services.preferences().getSaltarAvisoProblemasNotif()){
                    views.problemsLayout.setVisibility(View.VISIBLE);
                }
            } catch (LowImportanceChannelException ex2) {
                analytics.logEvent("sett_notif_importancia_baja", null);
                if(!Services.preferences().getSaltarAvisoProblemasNotif()){
                    views.problemsLayout.setVisibility(View.VISIBLE);
                }
            }

            // The listener is attached only on API 26 and later, so the description is clickable
            // only where the check runs.
            views.problemDescription.setOnClickListener(new ActionClickListener(this, 1));
        }

    }

    /**
     * Final pass over all switches, so any state the listeners missed still reaches the profile.
     */
    @Override
    public final void onStop() {
        super.onStop();
        SettingsViews views = this.getViews();
        views.syncNotificationsEnabled();
        views.syncSoundEnabled();
        views.syncVibration();
        views.syncPreview();
        // Runs last among the syncs. While the switch is on, it clears sonido and forces a save.
        views.syncSoundSelection();

        // The e-mail switches have no listener, so this is the only place their state is copied
        // into the profile.
        if(views.getSettings().avisosEmailEmpresa!=views.emailCompanySwitch.isChecked()){
            views.changed=true;
            views.getSettings().avisosEmailEmpresa=views.emailCompanySwitch.isChecked();
        }
        if(views.getSettings().avisosEmailPersonal!=views.emailPersonalSwitch.isChecked()){
            views.changed=true;
            views.getSettings().avisosEmailPersonal=views.emailPersonalSwitch.isChecked();
        }

        // changed is not reset after saving, so after one change every later onStop of this
        // instance saves again.
        if (views.changed) {
            // Keeps the profile on the phone and saves the e-mail notice preferences on the server
            // in the background
            Services.registro().persistePerfilAsync();
            WebServiceServices.Web().actualizaPerfilAsync();
        }

    }

    /**
     * Only the main on/off switch and the preview switch log analytics events. The others just
     * sync their own field.
     */
    public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsViews views = Notificaciones.this.getViews();
            switch (buttonView.getId()) {
                case R.id.notificacionesAjuste:
                    analytics.logEvent("sett_notif_on", null);
                    views.syncNotificationsEnabled();
                    break;
                case R.id.notificacionesSonido:
                    views.syncSoundEnabled();
                    break;
                case R.id.notificacionesVibrar:
                    views.syncVibration();
                    break;
                case R.id.switchPrev:
                    analytics.logEvent("sett_notif_prev_on", null);
                    views.syncPreview();
                    break;
                case R.id.toggleSeleccionSonido:
                    views.syncSoundSelection();
            }

        }
    }

    /**
     * Mirrors the screen's switches into the cached profile. Each sync method compares one profile
     * field with its switch and, when they differ, copies the switch state and sets changed.
     */
    public  final class SettingsViews {
        public Switch vibrateSwitch;
        public LinearLayout previewLayout;
        public RelativeLayout restoreLayout;
        public SwitchCompat  notificationSwitch;
        public SwitchCompat  soundSwitch;
        public SwitchCompat   previewSwitch;
        public SwitchCompat  soundSelectionSwitch;
        public Button selectSoundButton;
        public ImageView playSoundImage;
        public LinearLayout preOreoOptions;
        public LinearLayout problemsLayout;
        public TextView problemDescription;
        public SwitchCompat emailCompanySwitch;
        public SwitchCompat emailPersonalSwitch;
        /**
         * Loaded once by getSettings. All edits on this screen are written into this same
         * instance.
         */
        public PerfilModel settings;
        public RelativeLayout problemNotificationsLayout;
        public boolean changed = false;


        public SettingsViews() {

        }

        /**
         * The profile is fetched on the first call and reused afterwards. A null result is not
         * cached, so the next call fetches again.
         */
        public final PerfilModel getSettings() {
            if (this.settings == null) {
                this.settings = Services.registro().getPerfil();
            }

            return this.settings;
        }

        public final void syncNotificationsEnabled() {
            if (this.getSettings().notificaciones != this.notificationSwitch.isChecked()) {
                this.changed = true;
                this.getSettings().notificaciones = this.notificationSwitch.isChecked();
            }
        }

        public final void syncSoundEnabled() {
            if (this.getSettings().sonidoEnNotificacion != this.soundSwitch.isChecked()) {
                this.changed = true;
                this.getSettings().sonidoEnNotificacion = this.soundSwitch.isChecked();
            }

        }

        /**
         * While the switch is on, this always clears sonido and marks the profile changed, even when
         * nothing differed.
         */
        public final void syncSoundSelection() {
            if (this.getSettings().sonido_bici != this.soundSelectionSwitch.isChecked()) {
                this.changed = true;
                this.getSettings().sonido_bici = this.soundSelectionSwitch.isChecked();
            }
            if(this.soundSelectionSwitch.isChecked()){
                this.getSettings().sonido=null;this.changed = true;
            }

        }

        public final void syncVibration() {
            if (this.getSettings().vibracionEnNotificacion != this.vibrateSwitch.isChecked()) {
                this.changed = true;
                this.getSettings().vibracionEnNotificacion = this.vibrateSwitch.isChecked();
            }
        }

        public final void syncPreview() {
            if (this.getSettings().vistaPreviaMensaje != this.previewSwitch.isChecked()) {
                this.changed = true;
                this.getSettings().vistaPreviaMensaje = this.previewSwitch.isChecked();
            }

        }
    }
}

/*
 * Keeps app settings in Android SharedPreferences and reads them back. Most values live in one
 * private file named from the app_name string resource plus "general"; the flag for skipping the
 * Huawei protected-apps message lives in a separate "ProtectedApps" file. Each getter reopens its
 * file through getAppContext() on every call and returns a fixed default when the key has never
 * been written. Each setter writes through an editor with apply(), so the new value is visible at
 * once in memory and reaches disk asynchronously. A countdown counter and a done flag together
 * decide when a rating prompt is due.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Context;
import android.content.SharedPreferences;

import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IPreferencesService;
import com.wang.avi.R;

import static com.QuariMex.Layers.FisicoLayer.Android.ApplicationService.getAppContext;
import static com.QuariMex.flavors.applicationFlavor.sitios;

/**
 * Has no instance state besides constants, so any instance reads and writes the same files as any
 * other.
 */
public class PreferencesService implements IPreferencesService {
    /**
     * A file name rather than a key, and public so other code can open the same file.
     */
    public final static String PROTECTED_APPS = "ProtectedApps";
    public final static String SKIP_PROTECTED_APPS_MESSAGE = "skipProtectedAppsMessage";

    /**
     * Appended to the app_name string to form the name of the general settings file.
     */
    private static final String _GENERAL_SETTINGS = "general";
    /**
     * This is the key under which the user language is stored, not a language value.
     */
    private static final String _IDIOMA_USUARIO = "es";


    private static final String _URL_BASE_SERVICIOS = "url_base_servicios";
    private static final String _URL_BASE_DIRECTORIO = "url_base_directorio";
    private static final String _SETTING_MAIL_SUGERENCIAS = "mailSugerencias";
    private static final String _SETTING_VALORAR_CONTADOR = "valorarContador";
    private static final String _SETTING_VALORAR_VALORADO = "valorarValorado";
    private static final String _WEB_INDEX = "webIndex";
    private static final String _SETTING_URL_AYUDA_NOTIFICACIONES = "urlAyudaNotificaciones";
    private static final String _CODIGO_PAGO = "codigoPago";
    private static final String _BACKUP_OPCION = "backupOption";
    private static final String _BACKUP_ESTADO = "backupState";
    private static final String _SALTAR_AVISO_PROBLEMAS_NOTIF = "skipavisoproblemasnotif";

    /**
     * Default for the rating counter before anything is stored, so a fresh install needs 15
     * decrements before the threshold is reached.
     */
    private static final int _VALORAR_CONTADOR = 15;
    /**
     * The value written by resetValorarContador, so after a reset 30 more decrements are needed.
     */
    private static final int _VALORAR_CONTADOR2 = 30;
    public static final String KEY_SHOW_INTRO_SLIDER = "key_show_intro_slider";
    public static final String KEY_SHOW_INTRO_SLIDER_FOR_REG = "key_show_intro_slider_reg";

    @Override
    public String getUrlBaseServicios() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // An empty string comes back when no URL has been stored, so callers must treat "" as
        // unset.
        return mSharedPrefs.getString(_URL_BASE_SERVICIOS, "");
    }

    @Override
    public void setUrlBaseServicios(String url) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_URL_BASE_SERVICIOS, url);
        editor.apply();
    }

    @Override
    public String getUrlBaseDirectorio() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        return mSharedPrefs.getString(_URL_BASE_DIRECTORIO, "");
    }

    @Override
    public void setUrlBaseDirectorio(String url) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_URL_BASE_DIRECTORIO, url);
        editor.apply();
    }

    @Override
    public String getMailSugerencias() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        return mSharedPrefs.getString(_SETTING_MAIL_SUGERENCIAS, "");
    }

    @Override
    public void setMailSugerencias(String mail) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_SETTING_MAIL_SUGERENCIAS, mail);
        editor.apply();
    }

    @Override
    public void resetValorarContador() {
        // Overwrites rather than adds: a counter at -2 becomes 30.
        setValorarContador(_VALORAR_CONTADOR2);
    }

    @Override
    public void setValorarValorado() {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(),
                Context.MODE_PRIVATE).edit();
        // One-way: no method in this class writes false back to this key.
        editor.putBoolean(_SETTING_VALORAR_VALORADO, true);
        editor.apply();
    }

    @Override
    public boolean getValorarValorado() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        return mSharedPrefs.getBoolean(_SETTING_VALORAR_VALORADO, false);
    }

    @Override
    public boolean getValorarContadorAlcanzado() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // The test is <= 0 rather than == 0 because disminuirValorarContador keeps going below
        // zero. With nothing stored, 15 is read and the result is false.
        return mSharedPrefs.getInt(_SETTING_VALORAR_CONTADOR, _VALORAR_CONTADOR) <= 0;
    }

    @Override
    public void disminuirValorarContador() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // Reads the current value (15 when absent) and stores it minus one, with no lower bound.
        // From a fresh install, 16 calls leave -1.
        editor.putInt(_SETTING_VALORAR_CONTADOR, mSharedPrefs.getInt(_SETTING_VALORAR_CONTADOR, _VALORAR_CONTADOR) - 1);
        editor.apply();

    }

    @Override
    public void setUrlAyudaNotificaciones(String url){
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_SETTING_URL_AYUDA_NOTIFICACIONES, url);
        editor.apply();
    }

    @Override
    public String getUrlAyudaNotificaciones() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        return mSharedPrefs.getString(_SETTING_URL_AYUDA_NOTIFICACIONES, "");
    }

    @Override
    public boolean getSaltarMensajeHuawei(){
        // Uses the separate ProtectedApps file, so it is unaffected by anything written to the
        // general settings file.
        SharedPreferences prefs = getAppContext().getSharedPreferences(PROTECTED_APPS, Context.MODE_PRIVATE);
        return prefs.getBoolean(SKIP_PROTECTED_APPS_MESSAGE, false);
    }

    @Override
    public void setSaltarMensajeHuawei(boolean confirmar){
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(PROTECTED_APPS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SKIP_PROTECTED_APPS_MESSAGE, confirmar);
        editor.apply();
    }

    @Override
    public boolean getSaltarAvisoProblemasNotif() {
        SharedPreferences prefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return prefs.getBoolean(_SALTAR_AVISO_PROBLEMAS_NOTIF, false);
    }

    @Override
    public int getWebIndex() {
        // With a single configured site, 0 is returned without reading storage, and any stored
        // index is ignored.
        if (sitios.length == 1){
            return 0;
        }
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // -1 comes back when no index has been stored, which lets callers tell "not chosen yet"
        // apart from site 0.
        return mSharedPrefs.getInt(_WEB_INDEX, -1);
    }

    @Override
    public void setWebIndex(int index){
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putInt(_WEB_INDEX, index);
        editor.apply();
    }

    /**
     * Used only by resetValorarContador, and it replaces the counter outright.
     */
    private void setValorarContador(int contador) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(),
                Context.MODE_PRIVATE).edit();
        editor.putInt(_SETTING_VALORAR_CONTADOR, contador);
        editor.apply();
    }

    private String getNombreArchivoGeneralSettings() {
        // The name is rebuilt on every call from a resource. Changing that resource switches to a
        // different file, and values stored under the old name are no longer read. R is imported
        // from com.wang.avi, so app_name resolves through that class.
        return getAppContext().getString(R.string.app_name) + _GENERAL_SETTINGS;
    }

    /** INTRO_SLIDER FEATURE **/

    @Override
    public void setShowIntroSliderCountForLogin(int count) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        // Stored under the public key constant, so other code can read it directly from the same
        // file.
        editor.putInt(KEY_SHOW_INTRO_SLIDER, count);
        editor.apply();
    }

    @Override
    public int getShowIntroSliderCount() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // 0 when the count has never been stored.
        return mSharedPrefs.getInt(KEY_SHOW_INTRO_SLIDER, 0);
    }

    @Override
    public void setShowIntroSliderCountForReg(int count) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        // Kept under its own key, separate from the login count, so the two counters never
        // overwrite each other.
        editor.putInt(KEY_SHOW_INTRO_SLIDER_FOR_REG, count);
        editor.apply();
    }

    @Override
    public int getShowIntroSliderCountForReg() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        return mSharedPrefs.getInt(KEY_SHOW_INTRO_SLIDER_FOR_REG, 0);
    }
    @Override
    public void setCodigoPago(String codigo){
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_CODIGO_PAGO, codigo);
        editor.apply();
    }

    @Override
    public String getCodigoPago() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // An empty string when no payment code has been stored.
        return mSharedPrefs.getString(_CODIGO_PAGO, "");
    }

    @Override
    public String getIdiomaUsuario() {
        SharedPreferences mSharedPrefs = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE);
        // The key "es" is read here and written by setIdiomaUsuario; an empty string means no
        // language has been saved.
        return mSharedPrefs.getString(_IDIOMA_USUARIO, "");
    }

    @Override
    public void setIdiomaUsuario(String idioma) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).edit();
        editor.putString(_IDIOMA_USUARIO, idioma);
        editor.apply();
    }

    /**
     * Backup period in hours chosen by the user; 0 or less means no backup.
     */
    @Override
    public int getBackupOption() {
        // The default of 0 means no backup has been configured.
        return getAppContext().getSharedPreferences(getNombreArchivoGeneralSettings(), Context.MODE_PRIVATE).getInt(_BACKUP_OPCION, 0);
    }

    @Override
    public void setBackupOption(int horas) {
        // Goes through getEditor on the general file, so getBackupOption reads back the same key.
        getEditor(getNombreArchivoGeneralSettings()).putInt(_BACKUP_OPCION, horas).apply();
    }

    @Override
    public void setBackupState(int estado) {
        // Written to the general file alongside the backup option; there is no getter for it in
        // this class.
        getEditor(getNombreArchivoGeneralSettings()).putInt(_BACKUP_ESTADO, estado).apply();
    }

    @Override
    public String getPreferencesName() {
        // Exposes the computed file name so other code can open the same preferences file.
        return getNombreArchivoGeneralSettings();
    }

    @Override
    public SharedPreferences.Editor getEditor(String nombre) {
        // Opens any named file in private mode and returns a new editor. Nothing is saved until
        // the caller invokes apply() or commit() on it.
        return getAppContext().getSharedPreferences(nombre, Context.MODE_PRIVATE).edit();
    }
}

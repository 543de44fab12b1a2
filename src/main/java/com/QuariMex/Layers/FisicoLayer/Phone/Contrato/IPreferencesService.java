/*
 * Settings contract with typed getters and setters for intro-slider counts, user language, payment
 * code, service URLs, the rating prompt, the web index, the suggestion mail and backup options. It
 * also gives raw access to a SharedPreferences editor.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.content.SharedPreferences;

public interface IPreferencesService {
	int getShowIntroSliderCountForReg();
	void setShowIntroSliderCountForReg(int count);
	void setShowIntroSliderCountForLogin(int count);
	int getShowIntroSliderCount();


	void setIdiomaUsuario(String isoCode);
	String getIdiomaUsuario();
	void setCodigoPago(String codigo);
	String getCodigoPago();


	void setUrlBaseServicios(String host);
	String getUrlBaseServicios();

	void setUrlAyudaNotificaciones(String host);
	String getUrlAyudaNotificaciones();


	void setUrlBaseDirectorio(String host);
	String getUrlBaseDirectorio();


	//Valorar
	void setValorarValorado();
	boolean getValorarValorado();
	/**
	 * The rating counter has no setter: it can only be decreased, reset, or checked for having
	 * been reached.
	 */
	void disminuirValorarContador();
	void resetValorarContador();
	boolean getValorarContadorAlcanzado();

	//Web
	int getWebIndex();
	void setWebIndex(int index);

	String getMailSugerencias();
	void setMailSugerencias(String mailSug);

	void setSaltarMensajeHuawei(boolean dontShowAgain);
	boolean getSaltarMensajeHuawei();

	// Aviso de problemas con el canal de notificaciones
	boolean getSaltarAvisoProblemasNotif();

	//Copias de seguridad
	int getBackupOption();
	void setBackupOption(int horas);
	void setBackupState(int estado);

	String getPreferencesName();
	/**
	 * Hands out an Editor for the named preferences; as with any SharedPreferences.Editor, nothing
	 * is stored until the caller commits or applies it.
	 */
	SharedPreferences.Editor getEditor(String nombre);
}

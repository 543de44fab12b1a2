package exceptions;

/**
 * The app's notification channel has no sound (FCMService.comprobarCanalNotificaciones).
 */
public class ConfigException extends Exception {
	public ConfigException() {
	}
}

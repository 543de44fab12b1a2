package errors;

/**
 * The app's notification channel has too low an importance to make a sound
 * (FCMService.comprobarCanalNotificaciones).
 */
public class LowImportanceChannelException extends Exception {
	public LowImportanceChannelException() {
	}
}

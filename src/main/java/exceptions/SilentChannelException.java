package exceptions;

/**
 * The app's notification channel has no sound (FCMService.comprobarCanalNotificaciones).
 */
public class SilentChannelException extends Exception {
	public SilentChannelException() {
	}
}

package core;

import android.view.View;
import android.widget.TextView;

import model.ProviderInfo;

/**
 * Static state of the payment flow, filled by the chat screen before it opens the payment screen:
 * the request's provider data, the chat banner of the request, the message being paid and the user.
 */
public class AppSession {
	public static ProviderInfo provider;
	public static Banner banner;
	public static int messageId;
	public static String providerCode;
	/**
	 * Message id of the payment request being paid.
	 */
	public static int currentPayment;
	public static String user;

	/**
	 * Banner of a payment request in the chat: its action button and the detail view under it.
	 */
	public static class Banner {
		public TextView actionButton;
		public View detailView;
	}
}

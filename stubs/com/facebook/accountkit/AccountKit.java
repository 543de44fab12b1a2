/*
 * Stand-in for com.facebook.accountkit.AccountKit (Facebook Account Kit SDK: the service is shut down
 * and no registry here serves it). Only the members ValidarTlfFBAccountKitNuevo calls: initialize is
 * ready at once; the current account is the phone last confirmed on ui.AccountKitActivity.
 */
package com.facebook.accountkit;

import android.content.Context;

public final class AccountKit {

	public interface InitializeCallback {
		void onInitialized();
	}

	static Account currentAccount;

	public static void initialize(Context context, InitializeCallback callback) {
		callback.onInitialized();
	}

	public static void getCurrentAccount(AccountKitCallback<Account> callback) {
		if (currentAccount != null)
			callback.onSuccess(currentAccount);
		else
			callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
	}

	/** Called by ui.AccountKitActivity when the user confirms a phone. */
	public static void logIn(String countryCode, String phoneNumber) {
		currentAccount = new Account(new PhoneNumber(countryCode, phoneNumber));
	}
}

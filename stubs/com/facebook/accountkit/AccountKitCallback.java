/*
 * Stand-in for com.facebook.accountkit.AccountKitCallback (Facebook Account Kit SDK, shut down; not
 * served here): answer of AccountKit.getCurrentAccount.
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
	void onSuccess(RESULT result);

	void onError(AccountKitError error);
}

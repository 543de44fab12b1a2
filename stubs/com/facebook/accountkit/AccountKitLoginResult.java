/*
 * Stand-in for com.facebook.accountkit.AccountKitLoginResult (Facebook Account Kit SDK, shut down;
 * not served here): what ui.AccountKitActivity returns in the extra "account_kit_log_in_result".
 * The stand-in screen keeps the user on it until the phone is valid, so a result carries no error.
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {
	private final String accessToken;
	private final String authorizationCode;
	private final boolean cancelled;

	public AccountKitLoginResult(String accessToken, String authorizationCode, boolean cancelled) {
		this.accessToken = accessToken;
		this.authorizationCode = authorizationCode;
		this.cancelled = cancelled;
	}

	public AccountKitError getError() {
		return null;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accessToken);
		dest.writeString(authorizationCode);
		dest.writeInt(cancelled ? 1 : 0);
	}

	public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
		@Override
		public AccountKitLoginResult createFromParcel(Parcel in) {
			return new AccountKitLoginResult(in.readString(), in.readString(), in.readInt() == 1);
		}

		@Override
		public AccountKitLoginResult[] newArray(int size) {
			return new AccountKitLoginResult[size];
		}
	};
}

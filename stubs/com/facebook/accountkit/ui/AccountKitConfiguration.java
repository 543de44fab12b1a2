/*
 * Stand-in for com.facebook.accountkit.ui.AccountKitConfiguration (Facebook Account Kit SDK, shut
 * down; not served here): what AccountKitActivity shows and returns. Only the builder members
 * ValidarTlfFBAccountKitNuevo calls.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public class AccountKitConfiguration implements Serializable {
	final LoginType loginType;
	final AccountKitActivity.ResponseType responseType;
	final String defaultCountryCode;
	final AccountKitActivity.TitleType titleType;

	AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
		loginType = builder.loginType;
		responseType = builder.responseType;
		defaultCountryCode = builder.defaultCountryCode;
		titleType = builder.titleType;
	}

	public static class AccountKitConfigurationBuilder {
		private final LoginType loginType;
		private final AccountKitActivity.ResponseType responseType;
		private String defaultCountryCode;
		private AccountKitActivity.TitleType titleType;

		public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
			this.loginType = loginType;
			this.responseType = responseType;
		}

		public AccountKitConfigurationBuilder setDefaultCountryCode(String defaultCountryCode) {
			this.defaultCountryCode = defaultCountryCode;
			return this;
		}

		public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
			this.titleType = titleType;
			return this;
		}

		public AccountKitConfiguration build() {
			return new AccountKitConfiguration(this);
		}
	}
}

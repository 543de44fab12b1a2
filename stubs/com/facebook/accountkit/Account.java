/*
 * Stand-in for com.facebook.accountkit.Account (Facebook Account Kit SDK, shut down; not served
 * here): the account of the validated phone.
 */
package com.facebook.accountkit;

public class Account {
	private final PhoneNumber phoneNumber;

	Account(PhoneNumber phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}
}

/*
 * Stand-in for com.facebook.accountkit.PhoneNumber (Facebook Account Kit SDK, shut down; not served
 * here): country calling code and national number of a validated phone.
 */
package com.facebook.accountkit;

public class PhoneNumber {
	private final String countryCode;
	private final String phoneNumber;

	PhoneNumber(String countryCode, String phoneNumber) {
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}

/*
 * Stand-in for com.facebook.accountkit.ui.LoginType (Facebook Account Kit SDK, shut down; not served
 * here). Only the value ValidarTlfFBAccountKitNuevo uses.
 */
package com.facebook.accountkit.ui;

public enum LoginType {
	PHONE
}

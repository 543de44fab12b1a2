/*
 * Stand-in: the descriptor of play-services-auth's fallback sign-in module, which a build with the
 * module carries. DynamiteModule.getLocalVersion reads it, so the library signs in through the module
 * (stubs/signinservice/SignInService) on a device without a genuine Google Play services.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

public class ModuleDescriptor
{
	public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
	public static final int MODULE_VERSION = 1;
}

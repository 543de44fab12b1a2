/*
 * Stand-in for Google's sign-in service, a host these machines lack (Google's sign-in servers and the
 * account chooser of a genuine Google Play services). The served play-services-auth library signs in
 * through a genuine Google Play services when the device has one, and otherwise through its fallback
 * module in the app's own process: SignInHubActivity asks for the account with an
 * "com.google.android.gms.auth.APPAUTH_SIGN_IN" request to the app's package (the module is found
 * through its descriptor, see dynamite/descriptors/.../fallback/ModuleDescriptor). This answers that
 * request as the user's choice would: the device's Google account ("com.google" in AccountManager)
 * as the library's SignInAccount, or a cancelled sign-in when the device has none.
 * AppDriver.newProcess() (start and tests) registers it as the module's screen.
 */
package signinservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Collections;

public class SignInService extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0)
			setResult(RESULT_CANCELED, new Intent().putExtra("errorCode", 12501));
		else
			setResult(RESULT_OK, new Intent().putExtra("signInAccount", account(accounts[0].name)));
		finish();
	}

	/** The account as the sign-in service hands it over: parcelled, in the library's own format. */
	private static SignInAccount account(String email)
	{
		String id = Integer.toString(email.hashCode() & 0x7fffffff);
		Parcel google = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(google);
		SafeParcelWriter.writeInt(google, 1, 3);
		SafeParcelWriter.writeString(google, 2, id, false);
		SafeParcelWriter.writeString(google, 4, email, false);
		SafeParcelWriter.writeLong(google, 8, System.currentTimeMillis() / 1000 + 3600);
		SafeParcelWriter.writeString(google, 9, id, false);
		SafeParcelWriter.writeTypedList(google, 10, Collections.singletonList(new Scope("email")), false);
		SafeParcelWriter.finishObjectHeader(google, header);
		google.setDataPosition(0);
		Parcel signIn = Parcel.obtain();
		header = SafeParcelWriter.beginObjectHeader(signIn);
		SafeParcelWriter.writeString(signIn, 4, email, false);
		SafeParcelWriter.writeParcelable(signIn, 7, GoogleSignInAccount.CREATOR.createFromParcel(google), 0, false);
		SafeParcelWriter.writeString(signIn, 8, id, false);
		SafeParcelWriter.finishObjectHeader(signIn, header);
		signIn.setDataPosition(0);
		return SignInAccount.CREATOR.createFromParcel(signIn);
	}
}

/*
 * Stand-in for com.facebook.accountkit.ui.AccountKitActivity (Facebook Account Kit SDK: the service
 * that sent the SMS is shut down; not served here). A plain screen where the user types the country
 * calling code and the phone number; OK with both in digits makes it AccountKit's current account
 * and returns a login result with a new access token (or authorization code); leaving returns a
 * cancelled result.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

import java.util.UUID;

public class AccountKitActivity extends Activity {

	public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
	static final String RESULT = "account_kit_log_in_result";

	public enum ResponseType {
		CODE, TOKEN
	}

	public enum TitleType {
		APP_NAME
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AccountKitConfiguration config =
			(AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
		if (config.titleType == TitleType.APP_NAME)
			setTitle(getApplicationInfo().loadLabel(getPackageManager()));
		setResult(RESULT_CANCELED, new Intent().putExtra(RESULT, new AccountKitLoginResult(null, null, true)));

		final EditText countryCode = new EditText(this);
		countryCode.setInputType(InputType.TYPE_CLASS_PHONE);
		countryCode.setHint(config.defaultCountryCode == null ? "+" : config.defaultCountryCode + " +");
		final EditText phone = new EditText(this);
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			String cc = countryCode.getText().toString().trim().replace("+", "");
			String number = phone.getText().toString().replace(" ", "");
			if (!cc.matches("[0-9]{1,4}") || !number.matches("[0-9]{4,14}")) {
				phone.setError("Número de teléfono no válido");
				return;
			}
			AccountKit.logIn(cc, number);
			String value = UUID.randomUUID().toString();
			AccountKitLoginResult result = config.responseType == ResponseType.TOKEN
				? new AccountKitLoginResult(value, null, false) : new AccountKitLoginResult(null, value, false);
			setResult(RESULT_OK, new Intent().putExtra(RESULT, result));
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(countryCode);
		layout.addView(phone);
		layout.addView(ok);
		setContentView(layout);
	}
}

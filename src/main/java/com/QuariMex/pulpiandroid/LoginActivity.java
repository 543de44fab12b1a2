/*
 * Runs the login screen, where the user signs in with a nickname and password or with a Google
 * account. onCreate sets up the toolbar, a Google sign-in client that requests the email, an
 * asynchronous country list load through CountryListCallback, and listeners for the Google button,
 * the forgot-password link and the enter button. When the launching intent carries a "user" extra,
 * the nickname, country and Google widgets are hidden and the known nickname is shown instead. A
 * Google result arriving with request code 150 is turned into an email lookup handled by
 * GoogleAccountCallback. The static helpers take the activity as a parameter, so callers outside
 * it can show the backup dialog or move on to the contacts screen.
 */
package com.QuariMex.pulpiandroid;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import adapters.CountryListAdapter;
import clicklisteners.ActionClickListener;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PaisModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import loginhandlers.CountryListCallback;
import loginhandlers.ForgotPasswordClickListener;
import loginhandlers.GoogleAccountCallback;
import loginhandlers.RestoreBackupAcceptListener;
import loginhandlers.RestoreBackupRejectListener;

/**
 * Activity for user authentication.
 * Handles user login via credentials or Google Sign-In.
 * Manages UI elements for entering phone, email, and password.
 */
public class LoginActivity extends AppCompatActivity {

	/**
	 * Set to this at the start of onCreate, so it refers to the running instance from then on.
	 */
	public LoginActivity currentActivity;
	public static boolean signInInProgress = false;
	public ProgressDialog progressDialog;
	/** Cliente de Google Sign-In */
	public GoogleSignInClient googleSignInClient;
	/**
	 * Static, so the email kept from the last Google sign-in outlives this activity instance; it
	 * is set before the account lookup starts.
	 */
	public static String googleEmail;
	/** Set when a login registered the user; the home screen then checks the intranet credentials once. */
	public static boolean sessionStarted = false;
	public ArrayList<PaisModel> items;
	public ListView listView;
	public CountryListAdapter countryAdapter;
	public TextView nombrePais;
	public int selectedPosition;
	public PaisModel selectedCountry;
	public TextInputLayout areaLayout;
	public boolean isSingleCountry = false;
	/** The selected country asks for an area code, which the login then stores with it. */
	public boolean areaCodeRequired = false;

	/**
	 * Launches the LoginActivity.
	 *
	 * @param context The context from which to launch the activity.
	 */
	public static void launch(Activity context) {
		// No flags are added, so the login screen is pushed on top of the caller's task.
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Stays null unless the launching intent has a "user" string extra; a non-null value switches
	 * onCreate into the known-user layout.
	 */
	public String user = null;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 150 is read as a Google sign-in result; any other code gets only the
		// superclass handling.
		if (requestCode == 150) {
			// El Intent de data contiene el resultado del inicio de sesión
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// getResult throws ApiException when the sign-in task failed, which sends control
				// to the catch block below.
				GoogleSignInAccount account = task.getResult(ApiException.class);
				// A null account ends the flow without a lookup or a message.
				if (account == null) {
					return;
				}
				String email = account.getEmail();
				
				googleEmail = email;
				// The lookup runs asynchronously; the callback gets this activity so it can carry
				// the login on once the result arrives.
				Services.registro().buscarUsuarioPorEmailValidado(email, new GoogleAccountCallback(this));
				
			} catch (ApiException e) {
				// El inicio de sesión falló
				android.util.Log.w("Error Google ->", "signInResult:failed code=" + e.getStatusCode());
			}
		}
	}

	/**
	 * Shows a dialog to confirm restoring a backup.
	 *
	 * @param context The context for the dialog.
	 */
	public static void showBackupDialog(final LoginActivity context) {
		// Both button listeners receive the activity, so accepting or rejecting the restore is
		// handled by those listener classes against this screen.
		AlertDialog.Builder mensaje = new AlertDialog.Builder(context,
		R.style.AppThemeDialogs);
		mensaje.setTitle(context.getString(R.string.restaurarCopiaTitulo));
		mensaje.setMessage(context.getString(R.string.comprobarBackup));
		mensaje.setPositiveButton(android.R.string.ok, new RestoreBackupAcceptListener(context));
		mensaje.setNegativeButton(android.R.string.no, new RestoreBackupRejectListener(context));
		mensaje.show();
	}

	/**
	 * Opens the Contacts activity from the login screen.
	 *
	 * @param context The current login activity.
	 */
	public static void openContactsFromLogin(final LoginActivity context) {
		// The progress dialog is closed first, because the activity is finished a few lines below.
		ApplicationService.cancelDialog(context.progressDialog);
		ApplicationService.checkConnectionAndSync(context);
		Intent intent = new Intent();
		intent.setClass(context, ContactosActivity.class);
		intent.putExtra("FROM", "login");
		// These flags clear the whole task, so pressing back from the contacts screen cannot
		// return to login.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The static flag is set before the contacts screen starts, so it is already true when
		// that screen is created.
		InicioActivity.isTeacher = true;
		context.startActivity(intent);
		context.finish();
	}

	/**
	 * Performs back button navigation.
	 */
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Initializes UI components and listeners for the login screen.
	 *
	 * @param savedInstanceState Saved instance state.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantala_login);
		currentActivity = this;

		// Toolbar support
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("");
		}

		Bundle bundle = this.getIntent().getExtras();
		// getString returns null when the key is missing, so user keeps its null default in that
		// case.
		if (bundle != null && bundle.getString("user") != null) {
			user = bundle.getString("user");
		}

		// Inicializar el cliente de inicio de sesión de Google
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		// The client uses default sign-in plus the email scope, which is the one field
		// onActivityResult reads from the account.
		googleSignInClient = GoogleSignIn.getClient(this, gso);

		areaLayout = (TextInputLayout) findViewById(R.id.etAreaLayout);
		nombrePais = (TextView) findViewById(R.id.nombrePais);

		// The country list arrives asynchronously; CountryListCallback receives the activity and
		// can fill the country views fetched just above.
		Services.Utilidades().getPaises(new CountryListCallback(this));

		((ImageView) findViewById(R.id.logoconjunto)).setVisibility(View.GONE);

		final Button botonEntrar = (Button) findViewById(R.id.botonEnviarLogin);
		final EditText usuario = (EditText) findViewById(R.id.usuario);
		final EditText pwd = (EditText) findViewById(R.id.etPassword);
		final EditText areaEdit = (EditText) findViewById(R.id.codArea);
		final SignInButton loginGoogle = (SignInButton) findViewById(R.id.btnSignin);

		loginGoogle.setColorScheme(SignInButton.COLOR_DARK);
		// Ajustes de estilo del botón de inicio de sesión de Google
		{
			// Relies on the first child of SignInButton being a TextView; the cast fails
			// otherwise.
			TextView textView = (TextView) loginGoogle.getChildAt(0);
			textView.setText(this.getString(R.string.loginWithGoogle));

			textView.setTypeface(Typeface.SANS_SERIF);
			textView.setTextSize(16);
		}
		loginGoogle.setOnClickListener(new ActionClickListener(this,11));

		final TextView olvidadoPwd = (TextView) findViewById(R.id.olvidadoPwd);
		SpannableString content = new SpannableString(olvidadoPwd.getText().toString());
		// The underline covers the whole link text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		LinearLayout separador = (LinearLayout) findViewById(R.id.separador);
		LinearLayout usuarioObtenido = (LinearLayout) findViewById(R.id.usuarioObtenido);
		TextView tvUsuarioObtenido = (TextView) findViewById(R.id.tvUsuarioObtenido);
		TextView descripcion = (TextView) findViewById(R.id.descIniciarSescion);
		LinearLayout lyPais = (LinearLayout) findViewById(R.id.lyPais);
		TextInputLayout etUserLayout = (TextInputLayout) findViewById(R.id.etUserLayout);
		LinearLayout lyBtnGoogle = (LinearLayout) findViewById(R.id.lyBtnGoogle);

		// Known-user mode hides every way of entering another account and shows the passed
		// nickname.
		if (user != null) {
			loginGoogle.setVisibility(View.GONE);
			usuario.setVisibility(View.GONE);
			separador.setVisibility(View.GONE);
			descripcion.setVisibility(android.view.View.GONE);
			lyPais.setVisibility(android.view.View.GONE);
			etUserLayout.setVisibility(android.view.View.GONE);
			lyBtnGoogle.setVisibility(android.view.View.GONE);
			usuarioObtenido.setVisibility(View.VISIBLE);

			String firstPart =
				"<font color=" +
				ContextCompat.getColor(this, R.color.GrisEditText) +
				">" +
				user.split(".tokapp")[0] +
				"</font>";
			// The nickname suffix comes from the registry service, with its "tokapp" part shown as
			// "TokApp".
			String secondPart = Services.registro().getSufijoNick().replace("tokapp", "TokApp");
			secondPart =
				"<font color=" +
				ContextCompat.getColor(this, R.color.colorPrincipal) +
				">" +
				secondPart +
				"</font>";
			// Both colored parts are joined and shown as one styled line.
			tvUsuarioObtenido.setText(Html.fromHtml(firstPart + secondPart));
			// The field is hidden but still filled, so the login listener reads the known nickname
			// from it.
			usuario.setText(user);
		}

		olvidadoPwd.setText(content);
		olvidadoPwd.setTextColor(getResources().getColor(R.color.textoNegroPrimario));
		olvidadoPwd.setClickable(true);
		olvidadoPwd.setOnClickListener(new ForgotPasswordClickListener(this));

		// The listener keeps the three fields and reads their contents when the button is pressed,
		// not now.
		botonEntrar.setOnClickListener(new LoginClickListener(this, usuario, pwd, areaEdit));
	}

	/**
	 * Handles menu item selections.
	 *
	 * @param item The selected menu item.
	 * @return True if handled.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's home (up) button is handled here; it replaces login with the
		// Bienvenido screen.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, Bienvenido.class));
		finish();
		return true;
	}

}

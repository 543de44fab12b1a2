/*
 * Lets a user confirm a phone number, either by Facebook Account Kit phone login or by an SMS sent
 * through the app's own recovery service, and then routes to login, registration, a found-user
 * screen, password change or a school search. onCreate stores the recuperandoPassword flag and
 * asks the registration service whether Account Kit is enabled; only that answer calls
 * prepararCampos, which sets button visibility and attaches every click listener. The SMS button
 * goes through comprobarPermisoSMS and, once SEND_SMS is granted, to enviarRecuperar or
 * enviarValidar according to _recuperarPwd. The Account Kit button starts AccountKitActivity, and
 * onActivityResult reads the verified phone number to pick the existing-user, new-user or recovery
 * path. All flows share the single _progress dialog, which showProgress creates once and the
 * callbacks cancel.
 */
package com.QuariMex.pontevedra;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Implementacion.RegistroService;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.CambiarPwd;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.MostrarUsuarioEncontradoActivity;
import com.QuariMex.pulpiandroid.RegistrarNuevoUsuarioActivity;
import com.QuariMex.pulpiandroid.ValidarEmail;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.QuariMex.tokapp.R;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class ValidarTlfFBAccountKitNuevo extends Activity {

	/** The screen whose password recovery a callback (AccountKitResultCallback, TelefonoValidationCallback) continues. */
	public static final class AccountKitHolder {
		public final ValidarTlfFBAccountKitNuevo activity;

		public AccountKitHolder(ValidarTlfFBAccountKitNuevo activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Created lazily by showProgress and reused by every flow; each asynchronous callback cancels
	 * it through ApplicationService.cancelDialog before it navigates or shows an error.
	 */
	public ProgressDialog _progress;
	/**
	 * Written only inside UI-thread runnables just before prepararCampos reads it, so
	 * prepararCampos always sees the service's answer.
	 */
	private boolean accountKitActivado;
	/**
	 * True only when the screen was started with the recuperandoPassword extra; it makes both the
	 * SMS path and the Account Kit path do password recovery instead of phone validation.
	 */
	private boolean _recuperarPwd=false;
	/**
	 * Request code passed to both permission requests and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SEND_SMS = 104;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.validar_tlf_fbaccount_kit_nuevo);
		if (applicationFlavor.EsPontevedra) {
			ApplicationService.IdiomaEspecial(this);
		}
		Bundle extras = getIntent().getExtras();
		// Extras are null when the screen starts with none, and getBoolean returns false for a
		// missing key, so only an explicit true turns recovery on.
		if (extras!=null && extras.getBoolean("recuperandoPassword")) {
			_recuperarPwd=true;
		}
		// Buttons have no listeners until this asynchronous check answers and prepararCampos runs.
		compruebaAccountKitActivado();
	}

    
    private void compruebaAccountKitActivado() {
		// Both branches hop to the UI thread because prepararCampos touches views; the enabled
		// branch first waits for AccountKit.initialize to finish, so the Account Kit button never
		// becomes visible before the SDK is ready.
		Services.registro().getFBAccountKitActivado(new IAction<Boolean>() {

			@Override
			public void Do(Boolean activado) {
				if (activado) {
					AccountKit.initialize(getApplicationContext(),
			                new AccountKit.InitializeCallback() {
			                    @Override
			                    public void onInitialized() {
			                    	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											accountKitActivado=true;
											prepararCampos();
										}
									});
			                    }
			                });
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							accountKitActivado=false;
							prepararCampos();
						}
					});
				}
			}
		});
	}
	
	@SuppressWarnings("unused")
    private void validacionAlternativa() {
    	startActivity(new Intent(getActivity(), VerificarTelefonoFirebase.class).putExtra("recuperarPwd", _recuperarPwd));
    	
    }

	private void prepararCampos() {

		Button iniciarSesion = (Button) findViewById(R.id.iniciarSesion);
		TextView textoIniciarSesion = (TextView) findViewById(R.id.textoIniciarSesion);
		Button enviarSMS = (Button) findViewById(R.id.enviarSMS);
		Button recibirEmail = (Button) findViewById(R.id.recibirEmail);
		TextView txtRecibirMail = (TextView) findViewById(R.id.txtRecibirMail);
		Button recibirSMS = (Button) findViewById(R.id.recibirSMS);
		TextView textoRecibirSMS = (TextView) findViewById(R.id.textoRecibirSMS);
		TextView txtEligeComoRegistrarte = (TextView) findViewById(R.id.txtEligeComoRegistrarte);
				
		// With Account Kit disabled the SMS-via-Account-Kit button and its label keep whatever
		// visibility the layout gives them.
		if (accountKitActivado == true) {
			recibirSMS.setVisibility(View.VISIBLE);
			textoRecibirSMS.setVisibility(View.VISIBLE);
		}
		
		// hasExtra is checked first so getStringExtra is never dereferenced as null; the "cuentas"
		// value comes from Show with desdeCuentas, and in that mode the title becomes
		// validarTelefono and the login and email options are hidden.
		if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equalsIgnoreCase("cuentas")) {
			txtEligeComoRegistrarte.setText(R.string.validarTelefono);
			iniciarSesion.setVisibility(View.GONE);
			textoIniciarSesion.setVisibility(View.GONE);
			recibirEmail.setVisibility(View.GONE);
			txtRecibirMail.setVisibility(View.GONE);
		}
		
		// Listeners are attached here rather than in onCreate so they exist only after the Account
		// Kit answer is known.
		iniciarSesion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LoginActivity.launch(ValidarTlfFBAccountKitNuevo.this);
			}
		});
		enviarSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				comprobarPermisoSMS();
			}
		});
		recibirEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ValidarTlfFBAccountKitNuevo.this, ValidarEmail.class));
			}
		});
	
		recibirSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onLoginPhone();
			}
		});
	}
	
	// Inicío ---------------------- FB ACCOUNT KIT -----------------------------------//
		
	private int APP_REQUEST_CODE=99;

	/**
	 * Opens Account Kit's phone login in token mode; the outcome comes back to onActivityResult
	 * under APP_REQUEST_CODE.
	 */
	public void onLoginPhone() {
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                		LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        // The device's ISO country preselects the country in Account Kit, uppercased as the
        // builder expects, e.g. "es" becomes "ES"; a null country leaves Account Kit's own
        // default.
        String pais = PhoneServices.dispositivo().getISOCountry();
        if (pais != null) {
        	configurationBuilder.setDefaultCountryCode(pais.toUpperCase());
        }
        
        configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are passed to super and otherwise ignored.
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            // An error shows its error type's message as a toast; a cancelled login returns with
            // no toast at all.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
            } else if (loginResult.wasCancelled()) {
                return;
            } else {
                if (loginResult.getAccessToken() != null) {

                	// The account is fetched asynchronously, so the toast below is suppressed by
                	// nulling toastMessage and all feedback comes from the callbacks.
                	AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                		
                		@Override
                		public void onSuccess(Account account) {
                			// Builds an international number from the account's parts, e.g.
                			// country code "34" and number "600111222" give "+34600111222".
                			final String telefono = "+" + account.getPhoneNumber().getCountryCode() + account.getPhoneNumber().getPhoneNumber();
                			if (_recuperarPwd==false) {
                    			boolean nuevoUsuario = false;
			        			try {
                    				// The registration check is negated into nuevoUsuario; if it
                    				// throws, an error toast is posted and nuevoUsuario stays
                    				// false, so the existing-user path is taken.
                    				nuevoUsuario = !Services.registro().estaElUsuarioRegistrado();
                    			} catch (Exception e) {
                    				runOnUiThread(new Runnable() {
                    					
                    					@Override
                    					public void run() {
                    	    				Toast.makeText(getActivity(), getText(R.string.tituloError), Toast.LENGTH_LONG).show();
                    	    			}
			        				});
                    			} 
                    			if (nuevoUsuario==false) {
	                    			validarTelefonoUsuarioExistente(telefono);
                    			} else {
                    				validarTelefonoNuevoUsuario(telefono);
                    			}
                			} else {
                				recuperarPwd(telefono);
                			}
                        }

                        @Override
                        public void onError(final AccountKitError error) {
                        	runOnUiThread(new Runnable() {
				        				
				        				@Override
				        				public void run() {
				        					Toast.makeText(getActivity(), error.getUserFacingMessage(), Toast.LENGTH_LONG).show();
				        				}
                        	});
                        }
                    });
                    toastMessage = null;
                } else {
                    // Code-mode results only toast the first ten characters of the authorization
                    // code; no validation follows.
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0,10));
                }
            }
            if(toastMessage != null) {
            	Toast.makeText(
                        this,
                        toastMessage,
                        Toast.LENGTH_LONG)
                        .show();
            }
            
        }
    }
    
    /**
     * Called from the Account Kit callback, so the progress dialog is shown via runOnUiThread; a
     * profile found for the phone opens MostrarUsuarioEncontradoActivity, otherwise registration
     * starts, and this screen stays open underneath.
     */
    private void validarTelefonoNuevoUsuario(final String telefono) {	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
	    		showProgress();
			}
		});
    	Services.registro().buscarUsuarioPorTelefonoValidado(telefono, new IAction<PerfilModel>() {

    		@Override
    		public void Do(final PerfilModel perfil) {
    			runOnUiThread(new Runnable() {

    				@Override
    				public void run() {
    					ApplicationService.cancelDialog(_progress);
			    		if (perfil!=null) {
			    			MostrarUsuarioEncontradoActivity.Show(getActivity(), perfil, telefono, null);
			    		} else {
    						RegistrarNuevoUsuarioActivity.Show(getActivity(),telefono, null);
			    		}
			    	}
				});
    		}
		});
    }
    
    /**
     * The service reports success as a null Exception; on success it toasts, starts the school
     * search and finishes, while any error only toasts and leaves the screen open for another try.
     */
    private void validarTelefonoUsuarioExistente(final String telefono) {
    	showProgress();
    	Services.registro().validarTelefono(telefono, new IAction<Exception>() {

    		@Override
    		public void Do(final Exception error) {
    			runOnUiThread(new Runnable() {

    				@Override
    				public void run() {
			    		ApplicationService.cancelDialog(_progress);
			    		if (error==null) {
			    			Toast.makeText(getActivity(), getText(R.string.textoValidamosTelefono), Toast.LENGTH_LONG).show();
			    			buscarColegio();
			    			finish();
	    				} else {
	    					Toast.makeText(getActivity(), getText(R.string.errorComunicacionServidor), Toast.LENGTH_LONG).show();
	    				}
			    	}
				});
    		}
    		
		});
    }
    
	/**
	 * Clears the recently-registered flag on every call; only the School flavor then asks for a
	 * search URL, and a null or empty value means no help screen opens.
	 */
	private void buscarColegio() {
		RegistroService.unsetRecienRegistrado();
		if (applicationFlavor.EsSchool) {
			Services.registro().obtenerUrlBuscarColegio(new IAction<String>() {
				
				@Override
				public void Do(String valor) {
					if (valor != null && !valor.equals("")) {
						final String url = Services.registro().componerUrlBurcarColegio(valor);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Set before Show so the help screen opens without its buttons.
								Ayuda.botones = false;
								Ayuda.Show(ValidarTlfFBAccountKitNuevo.this, url);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Gives anonymous inner classes a Context, since this inside them refers to the listener, not
	 * the activity.
	 */
	protected Context getActivity() {
		return this;
	}
	
	/**
	 * Later calls reshow the same dialog instead of creating a new one.
	 */
	private void showProgress() {
		if (_progress == null) {
			_progress = ApplicationService.createProgressDialog(getActivity());
		}
		_progress.show();
	}
	
	/**
	 * Country comes from the stored profile, falling back to the device's ISO country; the Account
	 * Kit phone is passed as the last argument. Recovery is two steps: the SMS send, then waiting
	 * for authorization to change the password. Success opens CambiarPwd and finishes; a failed
	 * wait shows ErrorRecuperarPasswordTelefono, and a failed send shows the service's error text.
	 */
	private void recuperarPwd(String telefono) {
    	showProgress();
    	PerfilModel per = Services.registro().getPerfil();
    	String pais=null;
    	if (per!=null) {
    		pais = per.pais;
    	}
    	if (pais==null) {
	    	pais = PhoneServices.dispositivo().getISOCountry();
    	}
    	Services.RecuperaPwd().envioSMSRecuperarPwd("#", this, pais, new IAction<Exception>() {

			@Override
			public void Do(Exception error) {
				if (error==null) {
					Services.RecuperaPwd().esperaAutorizacionPoderCambiarPwd(new IAction<Exception>() {

						@Override
						public void Do(Exception error) {
							if (error==null) {
								ApplicationService.cancelDialog(_progress);
								CambiarPwd.Show(getActivity(), null, null, true, true);
								finish();
							} else {
								ApplicationService.cancelDialog(_progress);
		    		    		// Any failure while building or showing the dialog is logged
		    		    		// rather than propagated.
		    		    		try {
				    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    				builder.setTitle(R.string.tituloError);
				    				builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
				    				builder.setNeutralButton(R.string.botonCerrar, null);
				    				builder.show();
				    			} catch (Exception e) {
									Log.e("Dialog.Show",e.getMessage(),e);
				    			}
							}
						}
					});
				} else {
					ApplicationService.cancelDialog(_progress);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle(R.string.tituloError);
    				String message = ApplicationService.getErrorMessage(error);
    				builder.setMessage(message);
    				builder.setNeutralButton(R.string.botonCerrar, null);
    				builder.show();
				}
			}
		}, telefono);
    }
	
    
    // termina -----------------------  FB ACCOUNT KIT ----------------------------------//

    public static void Show(Activity activity, boolean recuperandoPassword, boolean desdeCuentas) {
    	// The recuperandoPassword bundle is read in onCreate and the FROM extra in prepararCampos,
    	// so both options take effect on the new screen only.
    	Intent intent = new Intent(activity, ValidarTlfFBAccountKitNuevo.class);
    	if (recuperandoPassword) {
	    	Bundle bundle = new Bundle();
	    	bundle.putBoolean("recuperandoPassword", true);
	    	intent.putExtras(bundle);
    	}
    	if (desdeCuentas) {
    		intent.putExtra("FROM", "cuentas");
    	}
    	activity.startActivity(intent);
    }
    
    
    /**
     * Public entry for the SMS recovery path; callers wrap it in try/catch and only log what
     * escapes.
     */
    public void enviarRecuperar() throws Exception {
    	recuperarPwd();
    }
    
    /**
     * Same two-step recovery as recuperarPwd(String), but no phone number is passed and the send
     * error text comes from getExplicacionExcepcion.
     */
    private void recuperarPwd(){
    	showProgress();
    	PerfilModel per = Services.registro().getPerfil();
    	String pais=null;
    	if (per!=null) {
    		pais = per.pais;
    	}
    	if (pais==null) {
	    	pais = PhoneServices.dispositivo().getISOCountry();
    	}
    	Services.RecuperaPwd().envioSMSRecuperarPwd("#", this, pais, new IAction<Exception>() {

			@Override
			public void Do(Exception error) {
				if (error==null) {
					Services.RecuperaPwd().esperaAutorizacionPoderCambiarPwd(new IAction<Exception>() {

						@Override
						public void Do(Exception error) {
							if (error==null) {
								ApplicationService.cancelDialog(_progress);
								CambiarPwd.Show(ValidarTlfFBAccountKitNuevo.this, null, null, true, true);
								finish();
							} else {
								ApplicationService.cancelDialog(_progress);
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    				builder.setTitle(R.string.tituloError);
			    				builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
			    				builder.setNeutralButton(R.string.botonCerrar, null);
			    				builder.show();
							}
						}
					});
				} else {
					ApplicationService.cancelDialog(_progress);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle(R.string.tituloError);
    				String message = getExplicacionExcepcion(error);
    				builder.setMessage(message);
    				builder.setNeutralButton(R.string.botonCerrar, null);
    				builder.show();
				}
			}
		}, null);
    }
    
    
	private String getExplicacionExcepcion(Exception e) {
		return ApplicationService.getErrorMessage(e);
	}

	/**
	 * Sends a validation SMS without needing a registered user, then waits for the phone to be
	 * reported as confirmed; success continues in continuarRegistro, and either failure shows an
	 * error dialog after closing the progress dialog.
	 */
	public void enviarValidar() {
		showProgress();
		PerfilModel per = Services.registro().getPerfil();
    	String pais=null;
    	if (per!=null) {
    		pais = per.pais;
    	}
    	if (pais==null) {
	    	pais = PhoneServices.dispositivo().getISOCountry();
    	}
		Services.RecuperaPwd().envioSMSValidarSinUsuario("#", this, pais, new IAction<Exception>(){

			@Override
			public void Do(Exception error) {
				if (error==null) {
					Services.RecuperaPwd().esperaTelefonoConfirmado(new IAction<Exception>() {

						@Override
						public void Do(Exception error) {
							ApplicationService.cancelDialog(_progress);
							if (error==null) {
								continuarRegistro();
							} else {
								ApplicationService.cancelDialog(_progress);
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    				builder.setTitle(R.string.tituloError);
			    				builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
			    				builder.setNeutralButton(R.string.botonCerrar, null);
			    				builder.show();
							}
						}
					});
				} else {
					ApplicationService.cancelDialog(_progress);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle(R.string.tituloError);
    				String message = getExplicacionExcepcion(error);
    				builder.setMessage(message);
    				builder.setNeutralButton(R.string.botonCerrar, null);
    				builder.show();
				}
			}
		});
	}
	
	/**
	 * Reads the phone stored in the profile and looks for another user with it. With profile id 0
	 * and a match, the found user is shown; with id 0 and no match, registration starts; any
	 * nonzero id means an existing account, so the phone is validated on the server.
	 */
	private void continuarRegistro() {
		final String telefono = Services.registro().getPerfil().telefono;
		Services.registro().buscarUsuarioPorTelefonoValidado(telefono, new IAction<PerfilModel>() {

			@Override
			public void Do(final PerfilModel encontrado) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					    PerfilModel perfil = Services.registro().getPerfil();
					    // Example: a fresh install with id 0 whose phone already belongs to an
					    // account lands on MostrarUsuarioEncontradoActivity and this screen
					    // finishes.
					    if (perfil.id==0 && encontrado!=null) {
					    	MostrarUsuarioEncontradoActivity.Show(ValidarTlfFBAccountKitNuevo.this, encontrado, telefono, null);
		    				finish();
					    } else {
				        		if (perfil.id==0) {
		    						RegistrarNuevoUsuarioActivity.Show(ValidarTlfFBAccountKitNuevo.this,telefono, null);
		    						finish();
				        		} else {
				        			Toast.makeText(ValidarTlfFBAccountKitNuevo.this,getString(R.string.textoValidamosTelefono),Toast.LENGTH_SHORT).show();
				        			Services.registro().validarTelefono(telefono, new IAction<Exception>() {

				        				@Override
				        				public void Do(Exception error) {
				        					// The error argument is not checked, so the school
				        					// search and finish happen whether or not validation
				        					// succeeded.
				        					buscarColegio();
				        					finish();
				        				}
			        				});
				        		}
					    }
					}
				});
			}
		});
	}
	
	/**
	 * Below API 23 the permission is granted at install, so sending starts at once; from API 23 a
	 * missing permission is requested first and sending resumes in onRequestPermissionsResult.
	 */
	public void comprobarPermisoSMS() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	// 23 API
			// Permiso denegado
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
					// Permiso con mínimo una denegación previa
					// Crear explicación para mostrar al user acerca del acceso al recurso
				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.tituloAccesoSMS);
					builder.setMessage(R.string.explicacionAccesoSMS);
					// The rationale dialog cannot be cancelled, so the only way out is OK, and its
					// dismiss listener then issues the real permission request.
					builder.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						@TargetApi(Build.VERSION_CODES.M)
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				
				} else {
					// Solicitar permisos directamente
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
				}
			} else {
			
				try {
					// Exceptions from starting either flow are logged and not shown to the user.
					if (_recuperarPwd) {
						enviarRecuperar();
					} else {
						enviarValidar();
					}
				} catch (Exception e) {
					Services.logger().registrarExcepcion(e);
				}
			}
		} else {
			try {
				if (_recuperarPwd) {
					enviarRecuperar();
				} else {
					enviarValidar();
				}
			} catch (Exception e) {
				Services.logger().registrarExcepcion(e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Only REQUEST_SEND_SMS is handled; other request codes are ignored.
		switch (requestCode) {
			
			case REQUEST_SEND_SMS: {
				// An empty grantResults means the request was interrupted before the user
				// answered: nothing is sent, and with no permission named no notice shows.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permiso conseguido
					try {
						if (_recuperarPwd) {
							enviarRecuperar();
						} else {
							enviarValidar();
						}
					} catch (Exception e) {
						Services.logger().registrarExcepcion(e);
					}
				} else if (permissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.aviso)
							.setMessage(R.string.avisoPermisos)
							.setPositiveButton(R.string.botonAvisoPermisos, new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent();
									intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									// A "package:" URI with this app's package name makes the
									// settings intent open this app's details page.
									intent.setData(Uri.parse("package:" + ValidarTlfFBAccountKitNuevo.this.getPackageName()));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
									// The screen finishes once the user has been sent to settings,
									// so returning shows the previous screen.
									finish();
								}
							})
							.create()
							.show();
				}
			}
		}
	}
}

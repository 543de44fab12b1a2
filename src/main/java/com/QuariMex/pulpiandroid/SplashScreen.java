package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * Launcher: shows the splash for a moment, then hands on to MainActivity, which routes the start.
 */
public class SplashScreen extends Activity
{
	private static final long DURACION = 1000;

	/**
	 * True while the splash waits; ApplicationService.startMainActivity clears it, so the hand-on
	 * happens once.
	 */
	public static boolean active = false;
	/**
	 * State of the legal terms in this run: accepted, or put off by the user. Read by the push
	 * service to decide whether to ask for them.
	 */
	public static boolean condicionesAceptadas = false;
	public static boolean condicionesCancelar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		active = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (active)
				{
					ApplicationService.startMainActivity(SplashScreen.this);
					finish();
				}
			}
		}, DURACION);
	}
}

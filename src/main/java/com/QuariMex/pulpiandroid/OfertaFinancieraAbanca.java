/*
 * This screen shows two buttons, each with a web or calendar icon, plus an action bar with Up
 * navigation. Each button gets an ActionClickListener built with this activity and a numeric code,
 * 10 for the offer button and 15 for the appointment button. That listener carries out the click,
 * so the activity keeps no state of its own.
 */
package com.QuariMex.pulpiandroid;

import androidx.appcompat.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;

import com.QuariMex.tokappschool.R;

import androidx.appcompat.content.res.AppCompatResources;

import clicklisteners.ActionClickListener;
import ui.BaseActivity;

public class OfertaFinancieraAbanca extends BaseActivity {

	public static final int DEFAULT_CODE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oferta_financiera_abanca);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme provides no action bar, so both calls
		// are guarded.
		if(actionBar != null) {
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        Button cumplimentarOfertaAbanca = findViewById(R.id.btnOfertaFinanciera);
        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_web);
        cumplimentarOfertaAbanca.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		final Activity activity = this;
		//Muestra la oferta financiera
		cumplimentarOfertaAbanca.setOnClickListener(new ActionClickListener(activity, 10));

        Button concertarCita = findViewById(R.id.btnPedirCita);
        Drawable iconCita = AppCompatResources.getDrawable(this, R.drawable.ic_calendar);
        concertarCita.setCompoundDrawablesWithIntrinsicBounds(iconCita, null, null, null);

		//Abre la acción para concertar cita
		concertarCita.setOnClickListener(new ActionClickListener(activity, 15));
	}
}

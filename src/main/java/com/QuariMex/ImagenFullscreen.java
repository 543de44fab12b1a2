package com.QuariMex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

import com.QuariMex.tokappschool.R;

import common.BaseActivity;

public class ImagenFullscreen extends BaseActivity
{
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagen_fullscreen);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so the styling is
		// skipped.
		if(actionBar != null)
		{
			actionBar.w();
			actionBar.u("");
			actionBar.p(true);
			actionBar.n(new ColorDrawable(Color.BLACK));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true with nothing inflated leaves the options menu empty.
		return true;
	}
}

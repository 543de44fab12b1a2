/*
 * Shows the image file at the static path uri full screen, under a black, untitled action bar with
 * an up arrow; the menu stays empty.
 */
package com.QuariMex;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.QuariMex.tokappschool.R;

import ui.BaseActivity;

public class ImagenFullscreen extends BaseActivity
{
	// Path of the image to show; set by the chat rows before starting this screen.
	public static String uri;
	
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
		((ImageView) findViewById(R.id.imagenFullscreen)).setImageBitmap(BitmapFactory.decodeFile(uri));
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.show();
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}
}

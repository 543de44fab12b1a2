package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for BadgeView of the android-viewbadger library (com.readystatesoftware.viewbadger),
 * which no Maven registry serves. Only the members the app calls: a small rounded counter drawn
 * over a target view. The target is wrapped in a FrameLayout that takes over its place, layout
 * params and id; the badge sits in that frame and starts hidden.
 */
public class BadgeView extends TextView {
	private final GradientDrawable fondo = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		setPadding(pad, 0, pad, 0);
		fondo.setCornerRadius(pad * 2);
		fondo.setColor(Color.RED);
		setBackground(fondo);
		setVisibility(View.GONE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		ViewGroup padre = (ViewGroup) target.getParent();
		if (padre != null) {
			int indice = padre.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			padre.removeView(target);
			FrameLayout marco = new FrameLayout(context);
			marco.setId(target.getId());
			target.setId(View.NO_ID);
			padre.addView(marco, indice, params);
			marco.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			marco.addView(this, lp);
		} else {
			setLayoutParams(lp);
		}
	}

	public void setBadgeBackgroundColor(int color) {
		fondo.setColor(color);
		setBackground(fondo);
	}

	/** 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre. */
	public void setBadgePosition(int posicion) {
		int gravedad;
		switch (posicion) {
			case 1: gravedad = Gravity.TOP | Gravity.LEFT; break;
			case 3: gravedad = Gravity.BOTTOM | Gravity.LEFT; break;
			case 4: gravedad = Gravity.BOTTOM | Gravity.RIGHT; break;
			case 5: gravedad = Gravity.CENTER; break;
			default: gravedad = Gravity.TOP | Gravity.RIGHT;
		}
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravedad;
			requestLayout();
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}

/*
 * Shows a payment history screen as a ViewFlipper and lets horizontal swipes move between its
 * pages. A touch-down stores the starting x, and the matching touch-up compares it with the ending
 * x to choose the next or previous page, each with its slide animations.
 */
package com.QuariMex.pulpiandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ViewFlipper;

import com.QuariMex.tokapp.R;

public class HistoricoPagosSlider extends Activity{
    private final Context _context = this;
    private float x1,x2;
    /**
     * Distance in pixels that a horizontal move must exceed to flip a page.
     */
    static final int MIN_DISTANCE = 150;
    private ViewFlipper viewFlipper;
    private static final int FLIP_DURATION = 3000;



    @SuppressLint("ClickableViewAccessibility")
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pago_historico);
        viewFlipper = (ViewFlipper) findViewById(R.id.image_view_flipper);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        switch (touchevent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                x1 = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                x2 = touchevent.getX();
                // Example: down at x=400 and up at x=200 give deltaX=200, more than 150, so the
                // swipe is leftward and shows the next page; moves of 150 px or less do nothing.
                float deltaX = x1 - x2;
                float deltaXt = x2 - x1;

                if (deltaX > MIN_DISTANCE)
                {
                    viewFlipper.setInAnimation(_context,R.anim.in_from_right);
                    viewFlipper.setOutAnimation(_context,R.anim.out_to_left);
                    viewFlipper.showNext();

                }
                else if (deltaXt > MIN_DISTANCE)
                {
                    viewFlipper.setInAnimation(_context,R.anim.in_from_left);
                    viewFlipper.setOutAnimation(_context,R.anim.out_to_right);
                    viewFlipper.showPrevious();

                }
                break;
            }
        }
        return super.onTouchEvent(touchevent);
    }
}

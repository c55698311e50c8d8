/*
 * Closes the help screen on a tap: a press whose release lands within 10 pixels of its start on
 * both axes calls closeHelp, while every event still reaches the WebView.
 */
package com.galsatix.freecell;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebView1 extends WebView {

	public WebView1(Context context) {
		super(context);
	}

	float clickX, clickY;
	boolean closeHelp;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			closeHelp = false;
			break;
		case MotionEvent.ACTION_DOWN:
			closeHelp = true;

			clickX = event.getX();
			clickY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(clickX - event.getX()) < 10 && Math.abs(clickY - event.getY()) < 10)
				MainActivity.getActivity().closeHelp();
			break;
		}
		return super.onTouchEvent(event);
	}
}

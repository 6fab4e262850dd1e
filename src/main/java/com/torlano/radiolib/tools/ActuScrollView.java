package com.torlano.radiolib.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * News ticker: scrolled only by code (scrollX animator). Touches do not scroll;
 * a touch released on the view performs its click.
 */
public class ActuScrollView extends HorizontalScrollView {

	public ActuScrollView(Context context) {
		super(context);
		init();
	}

	public ActuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActuScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && isClickable()) performClick();
		return isClickable();
	}
}

package com.dalvito.rtdrive;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a button that repeats while held: the click fires at once on the press, then
 * after initialInterval and every normalInterval ms until the finger is lifted or the touch is
 * cancelled.
 */
public class Repeat implements View.OnTouchListener {

	private Handler handler = new Handler(Looper.getMainLooper());
	private int initialInterval;
	private int normalInterval;
	private View.OnClickListener clickListener;
	private View downView;

	private Runnable handlerRunnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, normalInterval);
			clickListener.onClick(downView);
		}
	};

	public Repeat(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
		this.initialInterval = initialInterval;
		this.normalInterval = normalInterval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacks(handlerRunnable);
			handler.postDelayed(handlerRunnable, initialInterval);
			downView = view;
			view.setPressed(true);
			clickListener.onClick(view);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(handlerRunnable);
			view.setPressed(false);
			downView = null;
			return true;
		}
		return false;
	}
}

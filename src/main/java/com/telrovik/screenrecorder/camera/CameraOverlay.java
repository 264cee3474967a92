/*
 * Passes configuration changes and drag gestures on a floating camera container to an
 * OverlayListener. A move more than 20 px from the press on either axis reports the window
 * position that keeps the pressed point under the finger, measured below the status bar; a release
 * always reports onRelease.
 */
package com.telrovik.screenrecorder.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import unnamed.ScreenUtils;

public class CameraOverlay extends FrameLayout {
	private CameraOverlay.OverlayListener listener;
	private float downX, downY, x, y;
	private Context context;

	public CameraOverlay(Context context) {
		super(context);
		this.context = context;
	}

	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (listener != null)
			listener.onConfigChange(newConfig);
	}

	/**
	 * On every path this method returns false, including for ACTION_DOWN.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getRawX();
		y = event.getRawY() - ScreenUtils.getStatusBarHeight(context);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				// Example: pressed at (50, 50) and now at (60, 72), 50 - 72 = -22 is below -20, so
				// this counts as a drag and onDrag gets (rawX - 50, rawY - status bar - 50).
				if ((downY - event.getY() > 20) || (downY - event.getY() < -20)
						|| (downX - event.getX() > 20) || (downX - event.getX() < -20)) {
					if (listener != null) {
						listener.onDrag(MotionEvent.ACTION_MOVE, (int) (x - downX), (int) (y - downY));
					} else {
						return false;
					}
				} else {
					return false;
				}
				break;

			case MotionEvent.ACTION_UP:
				if ((downY - event.getY() > 20) || (downY - event.getY() < -20)
						|| (downX - event.getX() > 20) || (downX - event.getX() < -20)) {
					// Zeroing the press point after a drag is the only reset; onRelease is called
					// after taps and drags alike.
					downX = 0;
					downY = 0;
				}
				if (listener != null)
					listener.onRelease();
				else
					return false;
				break;
		}
		return false;
	}

	public void setOnClickEvent(OverlayListener listener) {
		this.listener = listener;
	}

	public interface OverlayListener {
		void onDrag(int action, int offsetX, int offsetY);

		void onRelease();

		void onConfigChange(Configuration newConfig);
	}
}

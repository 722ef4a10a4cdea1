/*
 * An animation listener that, once its animation ends, removes the given view from its parent. The
 * start and repeat events do nothing.
 */
package com.mivorio.dev137436.app344456;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Takes the view out of its parent once its slide-out animation ends.
 */
public class DismissAnimationListener implements Animation.AnimationListener {
	private final View view;

	public DismissAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Posted, since the parent may be drawing when the animation ends.
		view.post(new Runnable() {
			@Override
			public void run() {
				// The parent is checked again when the posted runnable runs, so a view that is
				// already detached by then is left alone.
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}

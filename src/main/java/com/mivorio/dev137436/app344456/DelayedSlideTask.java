/*
 * Runnable that starts a given animation on a given view, so a caller can post it to begin the
 * animation later.
 */
package com.mivorio.dev137436.app344456;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the slide-out animation on the view when run.
 */
public class DelayedSlideTask implements Runnable {
	private final View view;
	private final Animation animation;

	public DelayedSlideTask(View view, Animation animation) {
		this.view = view;
		this.animation = animation;
	}

	@Override
	public void run() {
		view.startAnimation(animation);
	}
}

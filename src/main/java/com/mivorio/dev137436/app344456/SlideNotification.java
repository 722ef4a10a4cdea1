/*
 * Base for in-app notifications that inflate a layout into a given parent and, when auto-hide is
 * enabled, slide themselves out of view after a delay. Subclasses supply the layout id, a canShow
 * gate and bindView to fill the inflated view, and show calls them in that order. show reports
 * whether a view was added. The attach, detach and before-show hooks do nothing by default.
 */
package com.mivorio.dev137436.app344456;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideNotification {
    protected abstract boolean bindView(Activity activity, View view);
    protected abstract boolean canShow();
    protected abstract int getLayoutResId();

    protected void onAttached(Activity activity) {

    }

    protected void onDetached(Activity activity) {

    }

    protected void onBeforeShow(Activity activity) {

    }

    /**
     * Returns true only when a view was inflated and added. It returns false for a null activity
     * or parent, a false canShow, or a null inflater. A position that matches neither BOTTOM nor
     * TOP adds the view with no auto-hide.
     */
    public boolean show(Activity activity, ViewGroup parent, int position) {
        boolean result = false;

        if (activity != null && parent != null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            result = false;
            final int layoutResId = this.getLayoutResId();
            // canShow is checked before inflating, so a refused notification skips inflation. With
            // a null root, the layout's root layout_ attributes are dropped and addView applies
            // the parent's default params.
            final View view = canShow() && inflater != null ? inflater.inflate(layoutResId, null) : null;
            if (view != null) {
                bindView(activity, view);
            }

            if (view != null) {
                parent.addView(view);
                Handler handler;
                TranslateAnimation defaultAnimation;
                // After a delay the view slides out of sight, downwards at the bottom and upwards at the top
                if (position == NotificationPlacement.Position.BOTTOM) {
                    if (NotificationPlacement.AutoHide.isEnabled(activity)) {
                        handler = new Handler();
                        // The last pair moves the view from 0 to 1.0 of its own height downward,
                        // taking it below its resting place.
                        defaultAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, 1.0F);
                        defaultAnimation.setDuration(500L);
                        defaultAnimation.setInterpolator(new AccelerateInterpolator(1.0F));
                        defaultAnimation.setAnimationListener(new DismissAnimationListener(view));
                        // After 20 s, DelayedSlideTask starts the 500 ms slide, and
                        // DismissAnimationListener handles its end. The Handler binds to the
                        // calling thread's Looper, so show must run on a Looper thread.
                        handler.postDelayed(new DelayedSlideTask(view, defaultAnimation), 20000L);
                        // Returning here gives the same true result as falling through to the end.
                        return true;
                    }
                } else if (position == NotificationPlacement.Position.TOP) {
                    if (NotificationPlacement.AutoHide.isEnabled(activity)) {
                        handler = new Handler();
                        // Top placement uses the same timing, but -1.0 moves the view up by its
                        // own height.
                        defaultAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, 0.0F,
                                Animation.RELATIVE_TO_SELF, -1.0F);
                        defaultAnimation.setDuration(500L);
                        defaultAnimation.setInterpolator(new AccelerateInterpolator(1.0F));
                        defaultAnimation.setAnimationListener(new DismissAnimationListener(view));
                        handler.postDelayed(new DelayedSlideTask(view, defaultAnimation), 20000L);
                    }
                }
                // Reached whether or not auto-hide was scheduled.
                result = true;
            }
        }

        return result;
    }

    SlideCallback callback;
    boolean shown = false;
    private boolean dismissed = false;
}

package com.mivorio.dev137436.app344456;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    protected abstract int getState();

    /**
     * Static fields are shared by every helper instance and the single receiver.
     */
    static boolean sessionActive;
    static Context appContext;
    static boolean pendingResume;
    static AudioItem pendingItem;
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    boolean enabled = true;

    static void registerStateReceiver(Context context) {
        // Only one receiver is registered process-wide; repeated calls do nothing.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so the action runs at most once even when several state paths
            // reach it.
            pendingAction = null;
        }
    }
    protected abstract boolean isReady();
    protected abstract boolean canShowIn(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected void onBeforeShow(Activity activity){

    }

    /**
     * Tries to show the ad in the supplied Activity and runs the action at the point the current
     * state asks for. If the ad cannot be shown, the action is run right away.
     * @param activity the activity to show the ad in
     * @param action the action to run around the ad
     * @return whether the ad could be shown
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // In BEFORE_SHOW the action is consumed here, so the later runPendingAction calls find
        // nothing to run.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            // Run the action before the ad is shown
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        boolean success = canShowIn(activity);
        if (!success || getState() == InterstitialState.AFTER_SHOW) {
            // The ad could not be shown or the action runs right after showing it
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return success;
    }

    protected final void finishState() {
        if (getState() == InterstitialState.ON_FINISH || getState() == InterstitialState.ON_FINISH_OR_DONE) {
            // Run the action then end the state
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected final void onStateDone() {
        if (getState() == InterstitialState.ON_FINISH_OR_DONE) {
            // Just run the action then end the state
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
            String state = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.STATE");
            AudioService.PlaybackState playbackState;
            try {
                playbackState = AudioService.PlaybackState.valueOf(state);
            } catch (IllegalArgumentException | NullPointerException e) {
                // A missing STATE extra or one that names no PlaybackState is ignored
                return;
            }
            switch (playbackState) {
                case Paused:
                    // Only the first Paused broadcast after pendingResume is set records the item.
                    if (pendingResume) {
                        pendingItem = intent.getParcelableExtra("com.mivorio.dev137436.app344456.extra.CURRENT_ITEM");
                        pendingResume = false;
                    }
                    break;
            }
        }
    }
}

/*
 * Int constants, 0 through 3, for the moments at which an interstitial helper runs its pending
 * action.
 */
package com.mivorio.dev137436.app344456;

/**
 * When an interstitial helper runs its pending action: the int states InterstitialHelperBase.getState() returns.
 */
public final class InterstitialState {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is finished. */
    public static final int ON_FINISH = 2;
    /** When the ad is finished or done with. */
    public static final int ON_FINISH_OR_DONE = 3;

    /**
     * The constructor is private, so the class is never instantiated and only holds constants.
     */
    private InterstitialState() {
    }
}

/*
 * Ties one AudioItem to Radio61480 for a lookup: a result goes to showTrackInfo together with that
 * item, and some error messages are stored on the activity.
 */
package com.mivorio.dev137436.app344456;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio61480 activity;
    final AudioItem audioItem;

    ShowTrackInfoCallback(Radio61480 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamInfo metadata) {
        // Passes the item captured at construction, not whatever the activity shows when the
        // result arrives.
        this.activity.showTrackInfo(this.audioItem, metadata);
    }

    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 are kept in trackInfoError. Other codes are dropped without
        // effect.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.trackInfoError = errorMessage;
                break;
        }
    }
}

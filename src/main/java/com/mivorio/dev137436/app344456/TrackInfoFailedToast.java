/*
 * Runnable that reports a failed track-info lookup; Radio61480 is both the toast's context and the
 * owner of the dialog that is removed.
 */
package com.mivorio.dev137436.app344456;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
    final Radio61480 activity;

    TrackInfoFailedToast(Radio61480 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast appears.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

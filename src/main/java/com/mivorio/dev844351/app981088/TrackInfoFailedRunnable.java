/*
 * Handles a failed track-info lookup by removing dialog 3 on the owner and showing a long toast
 * with the unable_to_get_track_info message.
 */
package com.mivorio.dev844351.app981088;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio579136 owner;

    TrackInfoFailedRunnable(Audio579136 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

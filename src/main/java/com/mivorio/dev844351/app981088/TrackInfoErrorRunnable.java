/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded. It changes no
 * other owner state.
 */
package com.mivorio.dev844351.app981088;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio579192 owner;

    TrackInfoErrorRunnable(Audio579192 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

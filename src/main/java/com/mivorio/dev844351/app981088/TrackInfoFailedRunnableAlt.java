package com.mivorio.dev844351.app981088;

import android.widget.Toast;

/**
 * Shows an error when the lookup fails.
 */
final class TrackInfoFailedRunnableAlt implements Runnable {
    /**
     * Caller.
     */
    final Audio579140 owner;

    /**
     * Constructor.
     *
     * @param parent Owner
     */
    TrackInfoFailedRunnableAlt(Audio579140 parent) {
        owner = parent;
    }

    /**
     * Shows the error.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first so it is not left open behind the toast. The owner serves as
        // the toast's Context.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

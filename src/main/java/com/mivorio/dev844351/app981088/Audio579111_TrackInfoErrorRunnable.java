package com.mivorio.dev844351.app981088;

import android.widget.Toast;

/** Reports that track info could not be retrieved */
final class Audio579111_TrackInfoErrorRunnable
        implements Runnable
{
    final Audio579111 owner;

    Audio579111_TrackInfoErrorRunnable(Audio579111 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Only DIALOG_TRACK_INFO_WAITING is removed. No track info fields are set, so
        // DIALOG_TRACK_INFO is not shown.
        owner.removeDialog(Audio579111.DIALOG_TRACK_INFO_WAITING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.mivorio.dev844351.app981088;

import android.widget.Toast;

/** Reports that track info could not be retrieved */
final class Audio579111$19
        implements Runnable
{
    final Audio579111 owner;

    Audio579111$19(Audio579111 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed. No track info fields are set, so dialog 2 is not shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

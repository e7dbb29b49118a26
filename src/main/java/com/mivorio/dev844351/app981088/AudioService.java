package com.mivorio.dev844351.app981088;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service every screen binds to and commands.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

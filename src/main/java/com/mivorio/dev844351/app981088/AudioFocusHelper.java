/*
 * Requests and abandons audio focus for the music stream through the system AudioManager, either
 * by focus type or, on API 26 and up, with an AudioFocusRequest, and reports each outcome as a
 * boolean. The focus-type request passes this object as the listener, and it maps focus changes to
 * AudioFocusCallback. A gain calls onFocusGained, a duckable loss calls onFocusLost(true), and a
 * transient or permanent loss calls onFocusLost(false).
 */
package com.mivorio.dev844351.app981088;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public final boolean requestFocus(int focusType) {
        // Only an immediate grant counts as success; any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType);
    }

    @SuppressWarnings("deprecation")
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean requestFocus(AudioFocusRequest request) {
        if(request != null) {
            int result = audioManager.requestAudioFocus(request);

            // A delayed grant also counts, as focus then arrives later through the request's
            // listener.
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean abandonFocus(AudioFocusRequest request) {
        // As in requestFocus(AudioFocusRequest), a null request returns false without reaching
        // AudioManager.
        return request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if(this.callback == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.callback.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                this.callback.onFocusLost(false);
                break;
            // Transient gains are ignored; only AUDIOFOCUS_GAIN reaches the callback as a gain.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                break;
        }
    }
}

/*
 * Receives audio focus changes; isDucking is true when playback may continue at a lower volume.
 */
package com.mivorio.dev844351.app981088;

public interface AudioFocusCallback {
    void onFocusGained();
    void onFocusLost(boolean isDucking);
}

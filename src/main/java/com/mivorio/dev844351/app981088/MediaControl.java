/*
 * Minimal playback control: ask whether playing, and start playback.
 */
package com.mivorio.dev844351.app981088;

public interface MediaControl {
    boolean isPlaying();
    void play();
}

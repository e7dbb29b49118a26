/*
 * Checks how AudioFocusHelper turns focus requests and focus changes into results and callbacks,
 * using Robolectric's shadow AudioManager. The helper is built with a callback that logs each
 * change as a string in calls. The shadow keeps the request the helper made, so a test can fire
 * focus codes straight at the captured listener and compare the log. The tests cover the
 * stream-type request, a refused request, and the AudioFocusRequest overloads.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    /**
     * Callback entries such as "lost true" in arrival order; tests compare the whole list through
     * its toString form.
     */
    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioFocusHelper helper = new AudioFocusHelper(context, new AudioFocusCallback() {
        @Override
        public void onFocusGained() {
            calls.add("gained");
        }

        @Override
        public void onFocusLost(boolean isDucking) {
            calls.add("lost " + isDucking);
        }
    });

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void requestsFocusForMusicAndHandsChangesToTheCallback() {
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        ShadowAudioManager.AudioFocusRequest last = audio().getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, last.streamType);
        // The duck loss is expected as "lost true", while the transient and permanent losses both
        // give "lost false".
        last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Five changes are fired but only one "gained" entry is expected, so only one of the two
        // gain codes reaches onFocusGained.
        last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        last.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("[lost true, lost false, lost false, gained]", calls.toString());
        assertTrue(helper.abandonFocus());
        // The helper itself is the listener it hands to AudioManager, so abandoning focus records
        // the helper as the abandoned listener.
        assertEquals(helper, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aRefusedRequestFails() {
        // The shadow answers the next request with FAILED, so requestFocus must report false.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }

    @Test
    public void requestObjectsCountDelayedAsGrantedAndNullAsRefused() {
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(helper).build();
        // DELAYED is not GRANTED, yet the helper is expected to treat it as success.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        assertTrue(helper.requestFocus(request));
        helper.abandonFocus(request);
        assertEquals(request, audio().getLastAbandonedAudioFocusRequest());
        // The casts pick the AudioFocusRequest overloads; with null, both requesting and
        // abandoning return false.
        assertFalse(helper.requestFocus((AudioFocusRequest) null));
        assertFalse(helper.abandonFocus((AudioFocusRequest) null));
    }
}

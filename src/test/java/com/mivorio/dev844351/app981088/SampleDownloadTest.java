/*
 * Starts the cache service to download the remote track of the Audio579111 sample playlist and
 * checks that the service flags the item and that its file exists.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleDownloadTest {

    @Test
    public void aRemoteTrackOfASamplePlaylistIsDownloadedIntoTheCache() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            String[] files = harness.app.getResources().getStringArray(R.array.Audio579111_track_files);
            String[] types = harness.app.getResources().getStringArray(R.array.Audio579111_track_types);
            // Files and types are parallel arrays, so the index of the first "remote" type gives
            // its URL.
            String url = files[java.util.Arrays.asList(types).indexOf("remote")];
            harness.app.startService(new Intent("com.mivorio.dev844351.app981088.AudioCache.action.DOWNLOAD", null,
                    harness.app, AudioCacheService.class).putExtra("com.mivorio.dev844351.app981088.extra.FROM_URI", url));
            AudioCacheService cache = null;
            // Polls up to 50 rounds of 100 ms, about 5 seconds, until the started service holds
            // the item flagged.
            for (int i = 0; i < 50 && (cache == null || cache.getItem(url) == null || !cache.getItem(url).flagged); i++) {
                harness.run(Duration.ofMillis(100));
                cache = harness.started(AudioCacheService.class);
            }
            assertTrue(cache.getItem(url).flagged);
            assertTrue(new File(cache.getFilePath(url)).isFile());
        } finally {
            // In finally so the harness is closed even when an assertion fails.
            harness.close();
        }
    }
}

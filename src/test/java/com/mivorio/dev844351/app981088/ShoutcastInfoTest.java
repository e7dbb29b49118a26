/*
 * Checks ShoutcastInfo.parse on the body of a SHOUTcast 7.html page, whose line holds current,
 * status, peak, max, unique, bitrate and title separated by commas. Input with too few fields, a
 * non-number, or nothing at all must give the shared empty instance.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ShoutcastInfoTest {

    @Test
    public void readsTheStatusLineOfA7HtmlPage() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,32,5,128,Band - Song, live</body></html>\n");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its own comma: everything after the sixth comma belongs to it.
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void aShortOrMalformedLineIsNoData() {
        // assertSame requires empty() to return one shared instance; this line has only six
        // fields.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>3,1,7,32,5,128</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>3,one,7,32,5,128,Song</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(""));
    }
}

/*
 * Checks that TimeFormat.format turns milliseconds into whole seconds shown as m:ss below an hour
 * and as h:mm:ss from one hour.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsBelowAnHourHoursFromOneHour() {
        // 999 ms truncates to 0 seconds.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        // 36123000 ms is 36123 s, that is 10 h 2 min 3 s.
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }
}

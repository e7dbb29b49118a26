/*
 * Runs BlinkTimer on Robolectric's paused main looper and moves fake time forward. An
 * AtomicInteger passed in as the action counts each tick. The second case checks that a null
 * action leaves nothing scheduled once its cycle ends.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksEveryIntervalUntilStoppedAndStartsOnlyOnce() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // A second start must not add another schedule, because two schedules would double the
        // counts checked below.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, ticks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // By 1500 ms of fake time the count is 3, which matches one tick each at 500, 1000 and
        // 1500 ms after none in the first 499 ms.
        assertEquals(3, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks.get());
    }

    @Test
    public void aNullActionEndsTheCycle() {
        BlinkTimer timer = new BlinkTimer(null);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Duration.ZERO from getNextScheduledTaskTime means the looper holds no pending task, so
        // the cycle ended instead of rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

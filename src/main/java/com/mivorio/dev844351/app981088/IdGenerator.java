package com.mivorio.dev844351.app981088;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide unique ids, used as PendingIntent request codes. The seed comes from the clock so
 * that ids of a new process do not meet PendingIntents left over from an earlier one.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}

/*
 * Holds a single static helper that tests two int values for equality.
 */
package com.mivorio.dev844351.app981088;

public final class EqualsUtils {
    private EqualsUtils() {
    }

    public static boolean areEqual(int a, int b) {
        return a == b;
    }
}

/*
 * Tests whether the bit with value 8 is set, so 12 gives true and 4 gives false.
 */
package com.mivorio.dev844351.app981088;

public final class FlagUtils {
    public static boolean hasBit8(int bits) {
        return (bits & 8) != 0;
    }
}

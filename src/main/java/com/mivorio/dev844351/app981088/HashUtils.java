package com.mivorio.dev844351.app981088;

import java.util.Arrays;

public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Mixes the array's content hash into seed, consistent with Arrays.equals.
     */
    public static int hash(int seed, Object[] array) {
        return 31 * seed + Arrays.hashCode(array);
    }
}

/*
 * Checks that hasBit8 tests only the bit of value 8: 12, which is 8 plus 4, passes, while 4 and 7,
 * which is 4 plus 2 plus 1, do not.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagUtilsTest {

    @Test
    public void testsOnlyBitEight() {
        assertTrue(FlagUtils.hasBit8(12));
        assertFalse(FlagUtils.hasBit8(4));
        assertFalse(FlagUtils.hasBit8(7));
    }
}

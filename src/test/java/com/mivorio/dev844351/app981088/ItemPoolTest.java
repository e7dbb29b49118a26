/*
 * Checks that ItemPool hands out ItemArrays, clears an array when it is released, and gives that
 * same array back on the next acquire.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ItemPoolTest {

    @Test
    public void reusesReleasedArraysCleared() {
        ItemPool pool = new ItemPool();
        ItemArray array = (ItemArray) pool.acquire();
        Item item = new Item() { };
        // Index 9 being stored shows that a pooled array holds at least ten items.
        array.set(9, item);
        assertSame(item, array.get(9));

        pool.release(array);
        // The caller still holds a reference to the released array, and release has already
        // emptied it.
        assertNull(array.get(9));
        assertSame(array, pool.acquire());
        ItemArray fresh = (ItemArray) pool.acquire();
        fresh.set(0, item);
        assertSame(item, fresh.get(0));
    }
}

/*
 * Checks ItemArray as a fixed-length store of Item references by position. Two arrays compare
 * equal by content, and indexes outside the length are ignored.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ItemArrayTest {

    @Test
    public void keepsItemsByPositionAndComparesByContent() {
        // Each anonymous Item is a distinct object, so assertSame compares identity.
        Item item = new Item() { };
        IndexedItems items = new ItemArray(5);
        items.set(3, item);
        assertSame(item, items.get(3));
        assertNull(items.get(0));

        ItemArray same = new ItemArray(5);
        same.set(3, item);
        // Two arrays holding the same item at the same index are equal and hash alike, even though
        // they are different objects.
        assertEquals(same, items);
        assertEquals(same.hashCode(), items.hashCode());
        same.set(0, new Item() { });
        assertNotEquals(same, items);
    }

    @Test
    public void ignoresIndexesOutOfRange() {
        Item item = new Item() { };
        ItemArray items = new ItemArray(2);
        // With length 2, indexes 2 and -1 are out of range: set does nothing, get returns null,
        // and no exception is thrown.
        items.set(2, item);
        items.set(-1, item);
        items.set(1, item);
        assertSame(item, items.get(1));
        assertNull(items.get(2));
        assertNull(items.get(-1));
    }
}

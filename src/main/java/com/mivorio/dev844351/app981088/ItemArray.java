/*
 * Fixed-capacity Item array, 10 slots by default, whose backing storage is allocated on the first
 * in-range set. size is one past the highest index set to a non-null item. get answers only below
 * size, and set ignores indexes outside 0 to capacity - 1 instead of growing. equals and hashCode
 * use size and the array contents.
 */
package com.mivorio.dev844351.app981088;

import java.util.Arrays;

@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
public final class ItemArray implements IndexedItems {
    public ItemArray() {
        this(10);
    }

    public ItemArray(int size) {
        this.capacity = size;
    }

    private int capacity;
    Item[] items;
    int size;

    @Override
    public final boolean equals(Object o) {
        if (o == this) { return true; }
        if (o == null) { return false; }
        if (!getClass().equals(o.getClass()))  { return false; }

        ItemArray rhs = (ItemArray)o;

        return (EqualsUtils.areEqual(size, rhs.size) && Arrays.equals(items, rhs.items));
    }

    @Override
    public final int hashCode() {
        int result = 851;

        result = HashUtils.hash(result + size, items);

        return result;
    }

    @Override
    public final Item get(int index) {
        // Returns null before the first set and for any index outside 0 to size - 1.
        if ((index < 0) || (index >= size) || (items == null)) { return null; }

        return items[index];
    }

    @Override
    public final void set(int index, Item item) {
        if ((index < 0) || (index >= capacity)) { return; }

        if (items == null) {
            items = new Item[capacity];
        }

        items[index] = item;

        // Setting null never shrinks size: set(4, x) then set(4, null) leaves size 5 with a null
        // at 4.
        if ((item != null) && (index >= size)) {
            size = index + 1;
        }
    }

    @Override
    public final String toString() {
        String result = getClass().getName() + "{";

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result += ", ";
            }

            if (items[i] == null) {
                result += i + ":null";
            } else {
                result += i + ":" + items[i].toString();
            }
        }

        result += "}";

        return result;
    }
}

/*
 * ObjectPool subclass whose pooled objects are ItemArrays of capacity 10. clear nulls each slot
 * below size, counting size down to 0, so a reused array reads as empty while keeping its
 * allocated storage.
 */
package com.mivorio.dev844351.app981088;

import android.support.v7.widget.RecyclerView;

public final class ItemPool extends ObjectPool {
    // Capacity of each array the pool creates (ItemArray's default).
    private int arrayCapacity = 10;
    public RecyclerView.AdapterDataObserver observer;

    @Override
    protected final void clear(Object obj) {
        ItemArray itemArray = (ItemArray)obj;

        if (itemArray.items != null) {
            for (; itemArray.size > 0;) {
                itemArray.items[--itemArray.size] = null;
            }
        }
    }

    @Override
    protected final Object[] newArray(int size) {
        return new ItemArray[size];
    }

    @Override
    protected final Object create() {
        return new ItemArray(arrayCapacity);
    }
}

package com.mivorio.dev844351.app981088;

/**
 * A small free list: acquire() hands out a pooled object or a new one, release() clears an object
 * and keeps it for the next acquire() while there is room.
 */
public abstract class ObjectPool {
    private static final int MAX_POOLED = 10;

    private Object[] pool;
    private int count;

    protected abstract void clear(Object obj);
    protected abstract Object[] newArray(int size);
    protected abstract Object create();

    public Object acquire() {
        if (count > 0) {
            Object obj = pool[--count];
            pool[count] = null;
            return obj;
        }

        return create();
    }

    public void release(Object obj) {
        clear(obj);

        if (pool == null) {
            pool = newArray(MAX_POOLED);
        }

        if (count < pool.length) {
            pool[count++] = obj;
        }
    }
}

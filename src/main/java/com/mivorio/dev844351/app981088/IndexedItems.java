/*
 * Index-based read and write access to Item values.
 */
package com.mivorio.dev844351.app981088;

public interface IndexedItems {
    Item get(int index);
    void set(int index, Item item);
}

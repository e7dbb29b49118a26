/*
 * Fixed-capacity circular char buffer whose capacity is a power of two, so indexes wrap with a
 * bitmask. Chars are added at either end and removed from the front; adding when full overwrites
 * the char at the opposite end instead of growing. endsWith compares the newest chars with a
 * pattern, and toString copies the contents out front to back.
 */
package com.mivorio.dev844351.app981088;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    private final char[] buffer;
    private int head;
    int size;
    private int mask;

    public CharRingBuffer(int initialSize) {
        int size = 4;

        // Round the capacity up to the next power of two
        if(initialSize >= 4) {
            // Starting from initialSize - 1 keeps exact powers unchanged: 8 becomes 7 (111), stays
            // 111 and returns 8, while 9 becomes 8, smears to 15 (1111) and gives 16.
            int capacity = initialSize - 1;
            capacity |= (capacity >>> 1);
            capacity |= (capacity >>> 2);
            capacity |= (capacity >>> 4);
            capacity |= (capacity >>> 8);
            capacity |= (capacity >>> 16);
            size = (capacity + 1);
        }

        buffer = new char[size];
        // index & mask equals index modulo the capacity, even for -1, which maps to the last slot.
        mask = buffer.length - 1;
    }

    public final int remaining() {
        return buffer.length - size;
    }

    public final boolean endsWith(char[] chArray) {
        if (size < chArray.length) {
            return false;
        }

        int matchLength = chArray.length;
        // This index may pass the array end before masking: with capacity 8, head 6, size 4 and a
        // 2-char pattern, comparison starts at 8, which masks to slot 0.
        int matchFrom = head + (size - chArray.length);

        for (int i = 0; i < matchLength; i++) {
            if (buffer[((matchFrom + i) & mask)] != chArray[i]) {
                return false;
            }
        }

        return true;
    }

    public final boolean endsWith(CharSequence c) {
        if (size < c.length()) {
            return false;
        }

        int matchLength = c.length();
        int matchFrom = head + (size - c.length());

        for (int i = 0; i < matchLength; i++) {
            if (buffer[((matchFrom + i) & mask)] != c.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public final void addFirst(char c) {
        head = ((head - 1) & mask);
        buffer[head] = c;
        if (size != buffer.length) {
            size += 1;
        }
    }

    public final char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }

        char result = buffer[head];
        head = ((head + 1) & mask);
        size -= 1;

        return result;
    }

    public final char peekFirst() {
        if(size == 0) {
            // An empty buffer returns '\0' rather than throwing, the same result as a stored '\0'.
            return '\0';
        }

        return buffer[head];
    }

    public final char peekLast() {
        if(size == 0) {
            return '\0';
        }

        return buffer[((head + size - 1) & mask)];
    }

    @Override
    public final String toString() {
        char[] buf = new char[size];

        if (size > 0) {
            int end = (head + size) & mask;

            if (head < end) {
                System.arraycopy(buffer, head, buf, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, buf, 0, size);
            } else if (head >= end) {
                int part = buffer.length - head;
                System.arraycopy(buffer, head, buf, 0, part);
                System.arraycopy(buffer, 0, buf, part, end);
            }
        }

        return new String(buf);
    }

    // When full, the oldest character is overwritten
    public final boolean addLast(char c) {
        int tail = (head + size) & this.mask;
        buffer[tail] = c;
        if (size == buffer.length) {
            head = ((head + 1) & this.mask);
        } else {
            size++;
        }

        return true;
    }
}

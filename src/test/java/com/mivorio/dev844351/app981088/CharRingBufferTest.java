/*
 * Exercises CharRingBuffer as a fixed-size character deque that drops its oldest character on
 * overflow. That is what lets it scan a stream for a trailing delimiter. The cases also cover
 * capacity rounding and the results on an empty buffer.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;
import org.junit.Test;

public class CharRingBufferTest {

    /**
     * Appends each character of text with addLast, so text longer than the rounded capacity leaves
     * only its tail.
     */
    private static CharRingBuffer filled(int capacity, String text) {
        CharRingBuffer buffer = new CharRingBuffer(capacity);
        for (char c : text.toCharArray()) {
            buffer.addLast(c);
        }
        return buffer;
    }

    @Test
    public void scansForADelimiterWhileOverwritingTheOldest() {
        // capacity 4: "HTTP\r\n\r\n" keeps only the last four characters
        CharRingBuffer buffer = filled(4, "HTTP\r\n\r\n");
        assertTrue(buffer.endsWith("\r\n\r\n"));
        assertTrue(buffer.endsWith(new char[] {'\r', '\n'}));
        // Five characters cannot match a buffer that holds four, so this gives false rather than
        // reading past the contents.
        assertFalse(buffer.endsWith("P\r\n\r\n"));
        assertEquals("\r\n\r\n", buffer.toString());
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void roundsCapacityUpToAPowerOfTwo() {
        // remaining() on a new buffer is its whole rounded capacity: 5 rounds up to 8, 8 stays 8,
        // and 1 comes out as 4.
        assertEquals(8, new CharRingBuffer(5).remaining());
        assertEquals(8, new CharRingBuffer(8).remaining());
        assertEquals(4, new CharRingBuffer(1).remaining());
    }

    @Test
    public void wrapsAroundInBothDirections() {
        // Six appends into four slots drop a and b, leaving cdef with c as the oldest and f as the
        // newest.
        CharRingBuffer buffer = filled(4, "abcdef");
        assertEquals("cdef", buffer.toString());
        assertEquals('c', buffer.peekFirst());
        assertEquals('f', buffer.peekLast());
        buffer.addFirst('x');
        // full: prepending drops the newest character
        assertEquals("xcde", buffer.toString());
        assertEquals('x', buffer.removeFirst());
        assertEquals("cde", buffer.toString());
    }

    /**
     * The expected exception makes this pass only if the final removeFirst throws after every
     * earlier assertion has held.
     */
    @Test(expected = NoSuchElementException.class)
    public void removeFromEmptyThrowsWhilePeekReturnsNul() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        assertEquals('\0', buffer.peekFirst());
        assertEquals('\0', buffer.peekLast());
        assertFalse(buffer.endsWith("a"));
        buffer.removeFirst();
    }
}

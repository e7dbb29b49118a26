/*
 * Lets a caller cancel work, allowing interruption when mayInterruptIfRunning is true.
 */
package com.mivorio.dev844351.app981088;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}

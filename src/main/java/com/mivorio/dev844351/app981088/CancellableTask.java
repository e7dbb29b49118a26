/*
 * Subtype of Cancellable that adds no methods of its own.
 */
package com.mivorio.dev844351.app981088;

public interface CancellableTask extends Cancellable {
}

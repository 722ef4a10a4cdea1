/*
 * Declares a single cancel operation that takes a graceful-cancel flag and returns a boolean.
 */
package com.mivorio.dev137436.app344456;

public interface Cancellable {
    boolean cancel(boolean gracefulCancel);
}

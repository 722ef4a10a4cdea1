/*
 * Subtype of Cancellable that adds no members of its own.
 */
package com.mivorio.dev137436.app344456;

public interface CancellableTask extends Cancellable {
}

/*
 * Contract pairing a readiness check with an action to perform.
 */
package com.mivorio.dev137436.app344456;

public interface Dismissable {
    boolean isReady();
    void perform();
}

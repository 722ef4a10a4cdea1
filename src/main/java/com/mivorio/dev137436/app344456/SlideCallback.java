package com.mivorio.dev137436.app344456;

/**
 * The type of SlideNotification's callback field.
 */
public interface SlideCallback {
}

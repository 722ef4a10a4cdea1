/*
 * Empty interface with no members.
 */
package com.mivorio.dev137436.app344456;

public interface Selectable {
}

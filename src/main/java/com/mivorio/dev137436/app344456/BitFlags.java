/*
 * Tests whether the bit with value 8 (the fourth lowest bit) is set in an int.
 */
package com.mivorio.dev137436.app344456;

public final class BitFlags {
    public static boolean isBit8Set(int value) {
        return (value & 8) != 0;
    }
}

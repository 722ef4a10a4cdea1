/*
 * A static helper that compares two objects that may be null. Two nulls are equal; a null and a
 * non-null are not.
 */
package com.mivorio.dev137436.app344456;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality. */
	public static boolean areEqual(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}

package com.mivorio.dev137436.app220709;

public final class ObjectUtils {

	/** Null-safe equals: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}

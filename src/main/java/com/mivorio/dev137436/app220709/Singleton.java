/*
 * Lazily creates the only instance when InstanceHolder is first loaded.
 */
package com.mivorio.dev137436.app220709;

public final class Singleton {

	static final class InstanceHolder {
		public static final Singleton instance = new Singleton();
	}
	
	private Singleton() {}
	
}

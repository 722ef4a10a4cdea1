/*
 * Stateless singleton: the only instance is created when Holder is initialised.
 */
package com.mivorio.dev137436.app344456;

public class seekBar {
	private seekBar() {
	}

	public static class Holder {
		public static final seekBar INSTANCE = new seekBar();
	}
}

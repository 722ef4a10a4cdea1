/*
 * Stateless singleton: initialising the Holder class creates the only instance.
 */
package com.mivorio.dev137436.app344456;

public class needRefreshAction {
	private needRefreshAction() {
	}

	public static class Holder {
		public static final needRefreshAction INSTANCE = new needRefreshAction();
	}
}

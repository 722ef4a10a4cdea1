package com.mivorio.dev137436.app344456;

/**
 * The attribute arrays the custom views read, backed by the declare-styleables in res/values/attrs.xml.
 */
public final class AppStyleables {
	public static final class Styleable {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

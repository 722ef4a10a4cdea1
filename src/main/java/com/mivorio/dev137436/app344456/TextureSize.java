/*
 * Static fields hold the limit for the whole process; both read 0 until assigned.
 */
package com.mivorio.dev137436.app344456;

/**
 * The largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout records it.
 */
public final class TextureSize {
	public static int maxWidth;
	public static int maxHeight;
}

package com.mivorio.dev137436.app220709;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout recorded it.
 */
public final class TextureSizeLimits {
	public static int maxWidth;
	public static int maxHeight;
}

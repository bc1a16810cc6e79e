package com.mivorio.dev137436.app220709;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module to set preferences.
 */

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Prefer 32-bit ARGB_8888 bitmaps when decoding images.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}

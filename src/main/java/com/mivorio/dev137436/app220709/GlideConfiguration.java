/*
 * Glide module that makes decoded images prefer full ARGB_8888 color and registers no extra
 * components.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module to set preferences.
 */

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 stores four bytes per pixel, keeping alpha and full color depth.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}

package com.mivorio.dev137436.app215996;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that sets the decode format.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Prefers 32-bit ARGB bitmaps for quality over memory.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}

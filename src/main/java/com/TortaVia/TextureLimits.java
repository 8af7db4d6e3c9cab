package com.TortaVia;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first draw. 0 until then.
 */
final class TextureLimits {

	private TextureLimits() {
	}

	static int maxBitmapWidth;
	static int maxBitmapHeight;
}

package com.TortaVia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme. A colour the theme does not set comes back as
 * -1, which the screens treat as "no colour".
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute points to (e.g. a style), or 0 when the theme sets none.
	 */
	static int getResourceIdAttribute(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * A context whose theme is the given style laid over the context's own theme.
	 */
	static Context resolveTheme(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/**
	 * The context's android:textColorPrimary.
	 */
	static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The given colour as an inactive control shows it: with the alpha that the theme's
	 * android:textColorSecondary has over its android:textColorPrimary. A theme without them
	 * leaves the colour as it is (-1, "not set", reads as opaque white, which is also -1).
	 */
	static int getInactiveColor(Context context, int color) {
		int primary = getAttrColor(context, android.R.attr.textColorPrimary);
		int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
		if (Color.alpha(primary) == 0)
			return color;
		// e.g. a secondary alpha of 0xB3 over a primary alpha of 0xFF dims an opaque colour to 0xB3
		int alpha = Color.alpha(color) * Color.alpha(secondary) / Color.alpha(primary);
		return Color.argb(Math.min(alpha, 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * The colour of a theme attribute (a plain colour or the default colour of a colour list), or
	 * -1 when the theme does not set it.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			if (!a.hasValue(0))
				return -1;
			return a.getColor(0, -1);
		} finally {
			a.recycle();
		}
	}
}

package com.TortaVia;

/**
 * Attribute sets that the app's custom views read.
 */
final class ViewAttrs {

	private ViewAttrs() {
	}

	static final class Styleable {
		// The four attrs in the order AspectRatioImageView reads them (res/values/attrs.xml)
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

package com.TortaVia;

/**
 * A component made once, when AndromoApplication.onCreate reads Holder.INSTANCE after the ad
 * helper has started.
 */
final class LateComponent {

	static final class Holder {
		static final LateComponent INSTANCE = new LateComponent();
	}

	private LateComponent() {
	}
}

package com.TortaVia;

/**
 * A component made once, when AndromoApplication.onCreate first reads Holder.INSTANCE.
 */
final class EarlyComponent {

	static final class Holder {
		static final EarlyComponent INSTANCE = new EarlyComponent();
	}

	private EarlyComponent() {
	}
}

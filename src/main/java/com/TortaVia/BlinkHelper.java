package com.TortaVia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(). The screens' tick
 * flips the current-time label, so it blinks while the player is paused.
 */
public class BlinkHelper {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; a start while already ticking restarts the interval, never doubles it.
	 */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL_MS);
	}

	/**
	 * Stops ticking and runs nothing else; the label stays as the last tick left it, so the
	 * screens set it VISIBLE after stop().
	 */
	public void stop() {
		handler.removeCallbacks(repeater);
	}
}

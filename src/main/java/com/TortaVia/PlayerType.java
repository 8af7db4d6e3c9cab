package com.TortaVia;

/**
 * The kind of player the service uses. STREAM plays tracks through MediaPlayer, by file
 * descriptor or by URL.
 */
public enum PlayerType {
	STREAM
}

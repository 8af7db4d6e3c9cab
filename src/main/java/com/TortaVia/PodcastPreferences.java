package com.TortaVia;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public class PodcastPreferences {
	private static final String PLAYER_TYPE_KEY = "player_type";

	/**
	 * @return the stored player type; STREAM when none or an unknown name is stored
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}

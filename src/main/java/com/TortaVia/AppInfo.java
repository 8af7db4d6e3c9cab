package com.TortaVia;

import android.content.Context;

/**
 * The app's name, as the share text names the app.
 */
final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The string resource of the app's label in the manifest, or 0 when the label is literal text.
	 */
	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The app name from the given string resource, or the package's label when it is 0.
	 */
	static String getAppName(Context context, int appNameRes) {
		if (appNameRes != 0)
			return context.getString(appNameRes);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}

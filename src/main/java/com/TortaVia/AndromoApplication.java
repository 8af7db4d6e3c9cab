/*
 * Sets up process-wide state when the app starts. Multidex is installed first, then resources and
 * the application context are cached in static fields, and Flurry analytics and ads are
 * initialized between touching the early and late component singletons.
 */
package com.TortaVia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private static Resources appResources;
	private static Context appContext;

	private a sdkHandle;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This runs in attachBaseContext so that classes in secondary dex files can be loaded
		// before onCreate.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sdkHandle = a.a;

		appResources = getResources();
		// getAppContext returns null until this line has run.
		appContext = getApplicationContext();

		// Touch the singletons so that they are initialized at startup
		EarlyComponent early = EarlyComponent.Holder.INSTANCE;

		FlurryAgent.setVersionName("5.0.13");

		new FlurryAgent.Builder()
				.withListener(new FlurryListener())
				.withLogEnabled(false)
				.withLogLevel(Log.VERBOSE)
				.build(this, "YOUR_FLURRY_API_KEY");

		AdHelper.initialize();

		LateComponent late = LateComponent.Holder.INSTANCE;
	}

}

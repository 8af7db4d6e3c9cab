package com.TortaVia;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, so a
 * screen finds its views right after super.onCreate. Once the screen exists (onPostCreate) it
 * gets the theme's toolbar colours through onToolbarSwatchReady. Each start is reported to
 * Flurry.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether a named platform theme is available to an activity.
	 */
	public static class ActivityHelper {
		/**
		 * "material" asks for the platform theme Theme.Material, and so on.
		 */
		public boolean isThemeAvailable(Activity activity, String themeName) {
			if (activity == null || themeName == null || themeName.length() == 0)
				return false;
			String styleName = "Theme." + Character.toUpperCase(themeName.charAt(0)) + themeName.substring(1);
			return activity.getResources().getIdentifier(styleName, "style", "android") != 0;
		}
	}

	// Hooks each screen fills in
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the toolbar the window has no action bar, and getSupportActionBar() returns null.
		// This has to come before the content is set.
		if (!isToolbarEnabled())
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();

		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int statusColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark);
			if (statusColor != -1)
				getWindow().setStatusBarColor(statusColor);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && hasParentActivity());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has run by now, so its controls exist. -1 means no colour.
		int swatchColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		int textColor = -1;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			textColor = ThemeUtils.getTextColor(actionBar.getThemedContext());
		onToolbarSwatchReady(swatchColor, textColor);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", getActivityTitleForAnalytics());
		FlurryAgent.logEvent(getActivityTypeForAnalytics(), params);
	}

	/**
	 * Shows the title in the action bar. AppCompat passes the activity title on to it.
	 */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu), once the screen has filled the menu.
	 *
	 * @param hideMenu true keeps the menu off screen
	 * @return whether the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
		return !hideMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the screen this one was opened from.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the parent list names an activity other than this one.
	 */
	private boolean hasParentActivity() {
		String[] parents = getParentClassNamesArray();
		if (parents == null)
			return false;
		String ownName = getClass().getName();
		for (String name : parents) {
			if (name != null && name.length() > 0 && !name.equals(ownName))
				return true;
		}
		return false;
	}
}

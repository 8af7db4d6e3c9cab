/*
 * Finds the app's launcher activities through the package manager and starts each one with the
 * sample content served. For each screen it checks the action bar title, a non-empty track list
 * and a visible play control, and saves a 480x800 PNG of it. It then recreates the screen and
 * checks that the title and row count come back unchanged. screenshot is static and
 * package-visible, and lays out and draws the decor view off screen.
 */
package com.TortaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens each screen from its launcher entry, with the sample content served,
 * and saves a screenshot of each under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	/**
	 * Created inside the test, so tearDown closes it only when it was made.
	 */
	private Host host;

	@After
	public void tearDown() {
		if (host != null)
			host.close();
	}

	@Test
	public void launcherOpensEachScreenWithTitleRowsAndControlsAndRotates() throws Exception {
		host = new Host().serveSamples();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
		// Exactly three launcher entries are expected; adding or removing one fails here.
		assertEquals(3, entries.size());
		for (ResolveInfo entry : entries) {
			// Entries name their activity classes, which are loaded and narrowed to Activity so
			// they can be built.
			Class<? extends Activity> type =
					Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			host.run();
			Activity screen = controller.get();
			// The title must be the entry's launcher label resource.
			assertEquals(screen.getString(entry.activityInfo.labelRes),
					((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
			RecyclerView rows = screen.findViewById(R.id.recycler);
			assertTrue(type.getSimpleName(), rows.getAdapter().getItemCount() > 0);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			screenshot(screen, type.getSimpleName());

			// Rotated, the screen comes back the same
			int rowCount = rows.getAdapter().getItemCount();
			// recreate runs the screen through a configuration change, as a rotation does.
			controller.recreate();
			host.run();
			screen = controller.get();
			assertEquals(screen.getString(entry.activityInfo.labelRes),
					((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
			assertEquals(rowCount, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
			// Each screen is torn down before the next entry's screen is built.
			controller.pause().stop().destroy();
		}
	}

	static void screenshot(Activity screen, String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		// Measures and lays out at a fixed 480x800 so the drawing fills a bitmap of the same size,
		// whatever size the window had.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// mkdirs' result is ignored, so an existing folder is fine.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

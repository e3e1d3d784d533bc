/*
 * Exercises the rules the screens rest on by driving the real application database and activities
 * under Robolectric. The database tests check category positions, moves, the upgrade step and
 * usage ordering straight through ApplicationsDB. The screen tests build the picker and the first
 * category page through Host, then read back list labels, header drawables, the bitmap cache and
 * toasts. Each test starts from the application's fresh database, whose first category already
 * holds id 1 at position 0.
 */
package com.miteren.beautifuldrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens rest on: the database, the picker's filter, header images and themes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Robolectric builds a new application for each test, so these fields and the database behind
	 * them never carry state from one test to the next.
	 */
	BeautifulDrawerApp app = (BeautifulDrawerApp) RuntimeEnvironment.getApplication();
	ApplicationsDB db = app.db;

	@Test
	public void positionsStayGaplessAndDeletingTakesTheCategorysApps() {
		// With category 1 already at position 0, B and C get ids 2 and 3 and positions 1 and 2.
		db.insertCategory("B");
		db.insertCategory("C");
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(db.getPosition(1), db.getPosition(2), db.getPosition(3)));
		db.insert("Alpha", "com.example.alpha", 2);
		// Deleting id 2 from position 1 must pull C down from 2 to 1 and drop Alpha with it.
		db.deleteCategory(2);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(db.getPosition(1), db.getPosition(3)));
		assertTrue(db.getListedApps(2).isEmpty());

		db.deleteCategory(1);
		db.deleteCategory(3);
		// With no categories left the maximum position reads -1, so the next one inserted lands at
		// -1 + 1 = 0.
		assertEquals(-1, db.getMaxCategoryPosition(db.dbHelper.getReadableDatabase()));
		db.insertCategory("D");
		assertEquals(0, db.getPosition(4));
	}

	@Test
	public void moveSwapsWithTheHolderOfToAndIgnoresAnEmptyTo() {
		db.insertCategory("B");
		// Moving id 1 from 0 to 1 trades places with id 2, which held position 1.
		db.moveCategory(1, 0, 1);
		assertEquals(Arrays.asList(1, 0), Arrays.asList(db.getPosition(1), db.getPosition(2)));
		// No category holds position 2, so this move must leave both positions as they were.
		db.moveCategory(1, 1, 2);
		assertEquals(Arrays.asList(1, 0), Arrays.asList(db.getPosition(1), db.getPosition(2)));
	}

	@Test
	public void upgradeLowersEveryPositionByOne() {
		db.insertCategory("B");
		// Upgrading from version 2 to 3 turns positions 0 and 1 into -1 and 0.
		db.dbHelper.onUpgrade(db.dbHelper.getWritableDatabase(), 2, 3);
		assertEquals(Arrays.asList(-1, 0), Arrays.asList(db.getPosition(1), db.getPosition(2)));
	}

	@Test
	public void usageTiesFallBackToNameAndOtherCategoriesLeaveThisOneOut() {
		db.insertCategory("B");
		db.insert("Beta", "com.example.beta", 1);
		db.insert("Alpha", "com.example.alpha", 1);
		db.insert("Gamma", "com.example.gamma", 1);
		db.insert("Delta", "com.example.delta", 2);
		// With every usage count equal, apps come back by name, Alpha, Beta and Gamma, so the last
		// row is Gamma.
		Cursor apps = db.getAppsByUsage(1);
		apps.moveToLast();
		db.increaseUsage(apps.getInt(apps.getColumnIndex(db.APPS_ID)));
		// Gamma's higher count puts it first, and the tie between Alpha and Beta still falls back
		// to name.
		assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), names(db.getAppsByUsage(1)));
		assertEquals(Arrays.asList("com.example.delta"), db.getOtherCategoriesApps(1));
	}

	/**
	 * Reads on from the cursor's current place, so a fresh cursor gives every row and a used one
	 * only the rows left.
	 */
	List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<>();
		while (cursor.moveToNext())
			names.add(cursor.getString(cursor.getColumnIndex(db.APPS_Name)));
		return names;
	}

	List<String> shown(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(Host.text(list, i, R.id.packageName));
		return labels;
	}

	/**
	 * Service is installed as not launchable, so it never appears, even when every app is shown.
	 */
	@Test
	public void pickerFilterKeepsFreeAndOwnAppsOrEveryLaunchableOne() throws Exception {
		Host.launch();
		Host.install("Free", "com.example.free", true);
		Host.install("Taken", "com.example.taken", true);
		Host.install("Shared", "com.example.shared", true);
		Host.install("Service", "com.example.service", false);
		db.insertCategory("B");
		db.insert("Taken", "com.example.taken", 2);
		db.insert("Shared", "com.example.shared", 2);
		db.insert("Shared", "com.example.shared", 1);
		ApplicationListActivity picker = Robolectric.buildActivity(ApplicationListActivity.class,
				new Intent().putExtra("category_id", 1).putExtra("category_name", "A")).setup().get();
		Host.idle();
		// Shared sits in both categories and is still offered here, because it is in this one;
		// Taken belongs only to B and is hidden.
		assertEquals(Arrays.asList("Beautiful Drawer", "Free", "Shared"), shown(picker.appListView));
		// The filter button switches to every launchable app, which adds Taken in name order.
		picker.findViewById(R.id.filter_button).performClick();
		Host.idle();
		assertEquals(Arrays.asList("Beautiful Drawer", "Free", "Shared", "Taken"), shown(picker.appListView));
	}

	@Test
	public void headerKeysPickBuiltInImagesAndOthersFallBackToGreen() throws Exception {
		CategoryFragment page = (CategoryFragment) Host.launch().get().pagerAdapter.getItem(0);
		ImageView header = (ImageView) page.view.findViewById(R.id.headerImage);
		int[] images = { R.drawable.green, R.drawable.pond, R.drawable.oldcar, R.drawable.gate, R.drawable.sunset };
		// Keys ###1 to ###5 pick the five built-in images in order, while ###9 and a null path
		// both fall back to green at index 0.
		String[] paths = { "###1", "###2", "###3", "###4", "###5", "###9", null };
		for (int i = 0; i < paths.length; i++) {
			db.updateImage(1, paths[i]);
			page.refreshList();
			assertEquals(images[i < images.length ? i : 0], shadowOf(header.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, which fails on a missing file
	public void fileHeaderIsDecodedOnceThenShownFromTheCache() throws Exception {
		File image = File.createTempFile("header", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		db.updateImage(1, image.getPath());
		CategoryFragment page = (CategoryFragment) Host.launch().get().pagerAdapter.getItem(0);
		Host.idle();
		ImageView header = (ImageView) page.view.findViewById(R.id.headerImage);
		assertEquals(40, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
		assertNotNull(app.memCache.get(image.getPath()));
		// A 40 by 20 ARGB_8888 bitmap takes 4 bytes a pixel, 3200 bytes, and 3200 / 1024 rounds
		// down to 3.
		assertEquals(40 * 20 * 4 / 1024, app.memCache.size()); // counted in KiB

		// With the file gone, the refresh can only show the image and raise no toast if it is
		// served from the cache under its path.
		assertTrue(image.delete());
		page.refreshList();
		Host.idle();
		assertEquals(40, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// An uncached path whose file is missing fails to decode and raises the toast.
		db.updateImage(1, image.getPath() + ".missing");
		page.refreshList();
		Host.idle();
		assertEquals("Cant load image.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void themeValuesSetTheColoursAndAnUnknownOneKeepsThem() {
		// Pink is an unknown value and comes after white, so the unchanged colours it keeps are
		// white's black text on a white background.
		String[] themes = { "black", "dark", "white", "pink" };
		int[][] colours = { { Color.WHITE, Color.BLACK }, { Color.BLACK, Color.GRAY },
				{ Color.BLACK, Color.WHITE }, { Color.BLACK, Color.WHITE } };
		for (int i = 0; i < themes.length; i++) {
			// The colours are read from static fields right after the commit, so storing the
			// preference alone must update them.
			app.preferences.edit().putString("theme", themes[i]).commit();
			assertEquals(colours[i][0], BeautifulDrawerApp.TEXT_COLOR);
			assertEquals(colours[i][1], BeautifulDrawerApp.BACKGROUND_COLOR);
		}
	}

}

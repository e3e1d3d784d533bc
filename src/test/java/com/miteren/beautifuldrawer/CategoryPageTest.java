/*
 * Robolectric tests of a category page, the CategoryFragment held by MainActivity's pagerAdapter.
 * Each test first installs and files two launchable apps into category 1 before the activity
 * starts. The tests check the header, title size and font, name and usage sorting, icons, and the
 * layout settings. They also cover launching an app, the toast for an app with no launch intent,
 * long-press removal, and replacing the header with an image picked through a fake gallery
 * provider. Settings changes are made by writing to app.preferences, and some apply at once while
 * others apply after a pause and resume.
 */
package com.miteren.beautifuldrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A category's page, launching and removing its apps, its header image. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPageTest {

	BeautifulDrawerApp app = (BeautifulDrawerApp) RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	CategoryFragment page;

	/**
	 * Beta is filed before Alpha so the name sort is seen to reorder them; both go into category
	 * 1, the category a fresh start creates.
	 */
	@Before
	public void fileTwoApps() throws Exception {
		Host.install("Beta", "com.example.beta", true);
		Host.install("Alpha", "com.example.alpha", true);
		app.db.insert("Beta", "com.example.beta", 1);
		app.db.insert("Alpha", "com.example.alpha", 1);
	}

	/**
	 * Launches as the launcher would, then consumes the tutorial start so that later
	 * getNextStartedActivity calls see only what the page itself starts.
	 */
	CategoryFragment start() throws Exception {
		controller = Host.launch();
		shadowOf(controller.get()).getNextStartedActivity(); // the tutorial
		page = (CategoryFragment) controller.get().pagerAdapter.getItem(0);
		return page;
	}

	/**
	 * Converts sp to pixels the way TextView sizes are stored, so text sizes compare in the same
	 * unit.
	 */
	float sp(int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
	}

	String row(int position) {
		return Host.text(page.appsList, position, R.id.packageName);
	}

	@Test
	public void pageShowsNameHeaderAndSortedAppsWithIcons() throws Exception {
		// The test stores "###3" as category 1's image value and then expects R.drawable.oldcar in
		// the header.
		app.db.updateImage(1, "###3");
		start();
		// 32sp is what the title shows without a categoriesFontSize setting.
		assertEquals(sp(32), page.categoryText.getTextSize(), 0.01f);
		assertTrue(page.categoryText.getTypeface() != Typeface.DEFAULT);
		ImageView header = (ImageView) page.view.findViewById(R.id.headerImage);
		assertEquals(R.drawable.oldcar, shadowOf(header.getDrawable()).getCreatedFromResId());
		assertEquals("Alpha", row(0));
		assertEquals("Beta", row(1));
		View alphaRow = page.appsList.getAdapter().getView(0, null, page.appsList);
		assertEquals(View.VISIBLE, alphaRow.findViewById(R.id.packageIcon).getVisibility());
		assertNotNull(((ImageView) alphaRow.findViewById(R.id.packageIcon)).getDrawable());

		// Tapping Beta gives it one use, so the usage sort then puts it first even though Alpha
		// comes first by name.
		Host.tap(page.appsList, 1);
		app.preferences.edit().putString("sorting", "usage").putBoolean("showIcons", false)
				.putString("categoriesFontSize", "40").commit();
		// No restart comes between the edit and these checks, so the page must react to the
		// preference change by itself.
		assertEquals(sp(40), page.categoryText.getTextSize(), 0.01f);
		assertEquals("Beta", row(0));
		assertEquals(View.GONE, page.appsList.getAdapter().getView(0, null, page.appsList)
				.findViewById(R.id.packageIcon).getVisibility());
	}

	@Test
	public void smallAndNoneLayoutsAndTheEmptyPlaceholder() throws Exception {
		// A second category with no apps becomes page 1, where the placeholder should show instead
		// of the list.
		app.db.insertCategory("Empty");
		app.preferences.edit().putString("layout", "none").commit();
		start();
		CategoryFragment empty = (CategoryFragment) controller.get().pagerAdapter.getItem(1);
		assertNull(empty.view.findViewById(R.id.headerImage));
		assertEquals(View.VISIBLE, empty.addAppsLayout.getVisibility());
		assertEquals(View.GONE, empty.appsList.getVisibility());

		CategoryFragment old = (CategoryFragment) controller.get().pagerAdapter.getItem(0);
		app.preferences.edit().putString("layout", "small").commit();
		// The layout setting applies only when the activity resumes, which rebuilds the pages.
		controller.pause().resume();
		page = (CategoryFragment) controller.get().pagerAdapter.getItem(0);
		assertNotNull(page.view.findViewById(R.id.headerImage));
		assertEquals(View.GONE, page.addAppsLayout.getVisibility());
		app.preferences.edit().putString("categoriesFontSize", "40").commit();
		assertEquals(sp(40), page.categoryText.getTextSize(), 0.01f);
		// Only the rebuilt page follows the new size; the fragment from before the rebuild keeps
		// its 32sp.
		assertEquals(sp(32), old.categoryText.getTextSize(), 0.01f); // a rebuilt-away page is left alone
	}

	@Test
	public void tapLaunchesThatAppAndCountsIt() throws Exception {
		start();
		Host.tap(page.appsList, 1);
		Intent launched = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("com.example.beta", launched.getComponent().getPackageName());
		// getAppsByUsage(1) returns category 1's apps with the most used first; after one tap Beta
		// heads it with a count of 1.
		Cursor byUsage = app.db.getAppsByUsage(1);
		byUsage.moveToFirst();
		assertEquals("Beta", byUsage.getString(byUsage.getColumnIndex(app.db.APPS_Name)));
		assertEquals(1, byUsage.getInt(byUsage.getColumnIndex(app.db.APPS_Usage)));

		// Gone is installed without a launcher activity, so it has no launch intent; sorted by
		// name it lands at position 2, after Alpha and Beta.
		Host.install("Gone", "com.example.gone", false);
		app.db.insert("Gone", "com.example.gone", 1);
		page.refreshList();
		Host.tap(page.appsList, 2);
		assertEquals("Oops, Cant find the application.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Simulates a long press by calling the list's listener directly, checks that the removal
	 * dialog opened, and presses the given dialog button; idle then lets the removal and list
	 * refresh finish.
	 */
	void longPressRow(int position, int button) {
		ListView list = page.appsList;
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove application from list", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void longPressRemovesThatAppOnOkOnly() throws Exception {
		start();
		// Cancel comes first, so the later count of 1 shows that only OK removes an app.
		longPressRow(0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, page.appsList.getCount());
		longPressRow(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Application removed from list.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, page.appsList.getCount());
		assertEquals("Beta", row(0));
	}

	/** The gallery's side of a pick: the MediaStore DATA column of the picked image. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; each test sets the path before
		 * the app queries it.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the query asks, it gets one row whose DATA column holds the file path, the
			// column the app reads for a picked image.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void pickedImageBecomesTheHeader() throws Exception {
		// A real 40×20 PNG on disk, so the header's width later shows that this very file was
		// decoded.
		File image = File.createTempFile("header", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = image.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		app.db.updateImage(1, "###2");
		start();
		MainActivity activity = controller.get();
		ImageView header = (ImageView) page.view.findViewById(R.id.headerImage);

		assertTrue(header.performLongClick());
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A cancelled pick must leave the stored value, "###2", unchanged.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("###2", app.db.getImagePath(1));

		assertTrue(header.performLongClick());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		// The new header is drawn only after the pause and resume rebuild the page; idle lets any
		// queued decoding finish before the checks.
		controller.pause().resume();
		Host.idle();
		assertEquals(image.getPath(), app.db.getImagePath(1));
		header = (ImageView) page.view.findViewById(R.id.headerImage);
		assertEquals(40, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
	}

}

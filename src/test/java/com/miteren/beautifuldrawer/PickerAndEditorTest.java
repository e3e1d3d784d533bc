/*
 * Robolectric tests of the two screens opened from the drawer: ApplicationListActivity, which
 * files installed apps into the page's category, and the CategoriesDialog editor, which adds,
 * renames, deletes and reorders categories. Both are checked against the database in app.db and
 * against the pages MainActivity rebuilds afterwards. dragHandle plays a touch drag on a row's
 * handle with real screen positions, and Host advances frames so the list's drag animation
 * finishes.
 */
package com.miteren.beautifuldrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The app picker and the categories editor, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndEditorTest {

	BeautifulDrawerApp app = (BeautifulDrawerApp) RuntimeEnvironment.getApplication();

	@Test
	public void selectAppsFilesCheckedAppsInThePageShown() throws Exception {
		// Zoo is unfiled, while Taken is filed into Games, the category inserted after the default
		// one.
		Host.install("Zoo", "com.example.zoo", true);
		Host.install("Taken", "com.example.taken", true);
		app.db.insertCategory("Games");
		app.db.insert("Taken", "com.example.taken", 2);
		ActivityController<MainActivity> main = Host.launch();
		shadowOf(main.get()).getNextStartedActivity(); // the tutorial
		Host.drawerAction(main.get(), 0);

		Intent picker = shadowOf(main.get()).getNextStartedActivity();
		// The picker is opened for the page being shown, so the default first category's name
		// travels as an extra.
		assertEquals("My First Category", picker.getStringExtra("category_name"));
		ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class, picker).setup().get();
		assertEquals("My First Category", list.categoryTitle.getText().toString());
		// The unassigned view leaves out Taken, because it is already filed in another category.
		assertEquals(2, list.appListView.getCount()); // this app itself, then Zoo
		assertEquals("Zoo", Host.text(list.appListView, 1, R.id.packageName));

		Button filter = (Button) list.findViewById(R.id.filter_button);
		filter.performClick();
		Host.idle();
		// Each tap flips between the two filters and starts a new load; idle lets it deliver its
		// result.
		assertEquals("Showing: All applications", filter.getText().toString());
		assertEquals("Taken", Host.text(list.appListView, 1, R.id.packageName));
		filter.performClick();
		Host.idle();
		assertEquals("Showing: Unassigned applications", filter.getText().toString());
		assertEquals(2, list.appListView.getCount());
		// Two taps before either load has run: each load fills a list of its own.
		List<Runnable> loads = new ArrayList<>();
		// Queuing the loads holds both tasks until after the second tap, so they run back to back.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		filter.performClick();
		filter.performClick();
		loads.forEach(Runnable::run);
		Host.idle();
		// Still 2 after two loads: the results were not added on top of each other.
		assertEquals(2, list.appListView.getCount());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		CheckBox box = (CheckBox) list.appListView.getAdapter().getView(1, null, list.appListView)
				.findViewById(R.id.appCheckBox);
		// Each click writes to the database at once, with no save step; three clicks leave Zoo
		// filed in category 1.
		box.performClick();
		assertTrue(app.db.getListedApps(1).contains("com.example.zoo"));
		box.performClick();
		assertFalse(app.db.getListedApps(1).contains("com.example.zoo"));
		box.performClick();

		list.findViewById(R.id.closeBtn).performClick();
		assertTrue(list.isFinishing());
		// The page rereads its apps on resume, so Zoo now shows as its only app.
		main.pause().resume();
		CategoryFragment page = (CategoryFragment) main.get().pagerAdapter.getItem(0);
		assertEquals("Zoo", Host.text(page.appsList, 0, R.id.packageName));
	}

	/**
	 * The editor is the fragment added most recently, so it is taken from the end of the fragment
	 * list.
	 */
	CategoriesDialog openEditor(MainActivity activity) {
		Host.drawerAction(activity, 1);
		return (CategoriesDialog) activity.getSupportFragmentManager().getFragments().get(
				activity.getSupportFragmentManager().getFragments().size() - 1);
	}

	void add(CategoriesDialog editor, String name) {
		editor.newCategoryEditText.setText(name);
		// Like a user entering a name and pressing the add button.
		editor.getDialog().findViewById(R.id.btnNewCategory).performClick();
	}

	@Test
	public void editorAddsRenamesDeletesAndReordersCategories() throws Exception {
		MainActivity activity = Host.launch().get();
		CategoriesDialog editor = openEditor(activity);
		ListView rows = editor.categoriesList;

		// An empty name adds nothing and only shows a toast, so the count later is 3, not 4.
		add(editor, "");
		assertEquals("New category is NULL :(", ShadowToast.getTextOfLatestToast());
		add(editor, "Games");
		add(editor, "Music");
		Host.idle();
		assertEquals(3, rows.getCount());
		assertEquals("Music", Host.text(rows, 2, R.id.categoryName));

		// Rows are taken from the list's children, which are the on-screen rows, so the rename and
		// delete buttons are the ones the user would press.
		rows.getChildAt(0).findViewById(R.id.editCategory).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Home");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Home", Host.text(rows, 0, R.id.categoryName));

		// Guitar is filed into category 3, Music, so deleting that row can be seen to remove its
		// apps too.
		app.db.insert("Guitar", "com.example.guitar", 3);
		rows.getChildAt(2).findViewById(R.id.deleteCategory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(2, rows.getCount());
		assertTrue(app.db.getListedApps(3).isEmpty());

		// Dragging Home down one row puts Games on top.
		dragHandle(rows, 0, 1);
		assertEquals("Games", Host.text(rows, 0, R.id.categoryName));
		assertEquals("Home", Host.text(rows, 1, R.id.categoryName));

		editor.getDialog().findViewById(R.id.btnClose).performClick();
		Host.idle();
		// Closing the editor rebuilds the pages in the new category order.
		assertEquals(2, activity.pagerAdapter.getCount());
		assertEquals("Games", ((CategoryFragment) activity.pagerAdapter.getItem(0)).category);
		assertEquals("Home", ((CategoryFragment) activity.pagerAdapter.getItem(1)).category);
	}

	/** Drags a row by its handle until it stands below the next row. */
	static void dragHandle(ListView rows, int from, int to) {
		// The drag starts on the handle, since that is the part of the row that starts a drag.
		View handle = rows.getChildAt(from).findViewById(R.id.dragSurface);
		int[] list = new int[2], start = new int[2];
		rows.getLocationOnScreen(list);
		handle.getLocationOnScreen(start);
		float x = start[0] + handle.getWidth() / 2f, y = start[1] + handle.getHeight() / 2f;
		// It ends half a row past the target; for 0 to 1 that is 1.5 row heights below the
		// handle's centre, past the middle of the next row. Row 0's height is used for all rows.
		float end = y + (to - from + 0.5f) * rows.getChildAt(0).getHeight();
		long down = SystemClock.uptimeMillis();
		// 13 events: DOWN at the start, MOVEs in tenths of the distance, one more MOVE at the end
		// because the step is capped at 10, then UP there.
		for (int step = 0; step <= 12; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Raw coordinates are on the screen, the event's own in the list.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x,
					y + (end - y) * Math.min(step, 10) / 10, 0);
			// The event keeps the screen position as its raw coordinates, while its own x and y
			// are shifted into the list's frame, the frame dispatchTouchEvent expects.
			event.setLocation(event.getX() - list[0], event.getY() - list[1]);
			rows.dispatchTouchEvent(event);
			// A few frames between events let the list follow the finger and post its scroll and
			// move work.
			Host.frames(rows.getRootView(), 3);
		}
		// A second of frames after release lets the drop animation finish and the new order
		// settle.
		Host.frames(rows.getRootView(), 60);
	}

	@Test
	public void withNoCategoriesThePlaceholderOpensTheEditor() throws Exception {
		// Deleting the only category leaves the database with none, so the app shows its
		// no-categories placeholder instead of pages.
		app.db.deleteCategory(1);
		MainActivity activity = Host.launch().get();
		assertEquals(View.VISIBLE, activity.addCategoriesLayout.getVisibility());
		// With no category to file into, Select apps only shows a toast.
		Host.drawerAction(activity, 0);
		assertEquals("No categories. Add some.", ShadowToast.getTextOfLatestToast());

		activity.addCategoriesLayout.performClick();
		Host.idle();
		// With no pages there are no other fragments, so the editor opened from the placeholder is
		// fragment 0.
		add((CategoriesDialog) activity.getSupportFragmentManager().getFragments().get(0), "Games");
		((CategoriesDialog) activity.getSupportFragmentManager().getFragments().get(0)).dismiss();
		Host.idle();
		// Dismissing the editor after an add must hide the placeholder and build the one new page.
		assertEquals(View.GONE, activity.addCategoriesLayout.getVisibility());
		assertEquals(1, activity.pagerAdapter.getCount());
	}

}

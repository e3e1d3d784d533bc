/*
 * Robolectric tests of MainActivity's start-up and navigation: the pages and drawer on a fresh
 * database, the title bar and full-screen setting, the tutorial's first-start rule, switching
 * pages from the drawer or by a fake drag under each page transition, and the ongoing notification
 * following the showNotification setting through Host's start and stop handling of
 * BackgroundService.
 */
package com.miteren.beautifuldrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the tutorial, switching pages and the notification. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	BeautifulDrawerApp app = (BeautifulDrawerApp) RuntimeEnvironment.getApplication();

	@Test
	public void startShowsPagesAndDrawerAndMenuKeyTogglesIt() throws Exception {
		// A fresh database holds one empty category, so there is one page and its placeholder
		// shows.
		MainActivity activity = Host.launch().get();
		assertEquals(1, activity.pagerAdapter.getCount());
		CategoryFragment page = (CategoryFragment) activity.pagerAdapter.getItem(0);
		assertEquals("My First Category", page.categoryText.getText().toString());
		assertTrue(page.addAppsLayout.isShown());
		assertEquals("Select apps", Host.text(activity.drawerListView, 0, R.id.drawerItem));
		assertEquals("Edit categories", Host.text(activity.drawerListView, 1, R.id.drawerItem));
		assertEquals("Settings", Host.text(activity.drawerListView, 2, R.id.drawerItem));
		assertEquals("My First Category", Host.text(activity.drawerCategoriesList, 0, R.id.drawerItem));
		assertFalse(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

		// The menu key opens the drawer and a second press closes it; Host.menuKey lets the
		// animation finish each time.
		Host.menuKey(activity);
		assertTrue(activity.drawer.isDrawerOpen(Gravity.START));
		Host.menuKey(activity);
		assertFalse(activity.drawer.isDrawerOpen(Gravity.START));
	}

	@Test
	public void fullScreenStartHasNoTitleBar() throws Exception {
		// The setting is written before launch because the no-title feature can only be requested
		// while the window is being set up.
		app.preferences.edit().putBoolean("fullScreen", true).commit();
		assertTrue(Host.launch().get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void tutorialOpensOnFirstStartOnly() throws Exception {
		Intent next = shadowOf(Host.launch().get()).getNextStartedActivity();
		assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, next).setup().get();
		// Five Next taps: the first four step through items 0 to 3 and onto 4, and the fifth, on
		// the last page, finishes the activity.
		for (int page = 0; page < 5; page++) {
			assertEquals(page, tutorial.viewPager.getCurrentItem());
			assertFalse(tutorial.isFinishing());
			tutorial.findViewById(R.id.tutorial_button_next).performClick();
		}
		assertTrue(tutorial.isFinishing());

		// The same tutorial intent is reused, this time to check that Skip finishes from the first
		// page.
		Tutorial skipped = Robolectric.buildActivity(Tutorial.class, next).setup().get();
		skipped.findViewById(R.id.tutorial_button_skip).performClick();
		assertTrue(skipped.isFinishing());

		// A second launch in the same test starts no tutorial, because the first launch recorded
		// it as shown.
		assertNull(shadowOf(Host.launch().get()).getNextStartedActivity());
	}

	@Test
	public void drawerTapAndSwipeSwitchPagesWithTheChosenTransition() throws Exception {
		// Inserted before launch so it becomes page 1 and the second drawer category row.
		app.db.insertCategory("Games");
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		assertEquals("Games", Host.text(activity.drawerCategoriesList, 1, R.id.drawerItem));
		Host.menuKey(activity);
		Host.tap(activity.drawerCategoriesList, 1);
		// Lets the page scroll and the drawer's close animation run to the end.
		Host.frames(activity);
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertFalse(activity.drawer.isDrawerOpen(Gravity.START));
		assertEquals("Games", ((CategoryFragment) activity.pagerAdapter.getItem(1)).categoryText.getText().toString());

		activity.viewPager.setCurrentItem(0, false);
		View right = halfSwipe(activity);
		// With no transition set, the incoming page keeps its normal scale halfway through the
		// drag.
		assertEquals(1f, right.getScaleX(), 0f);
		// Released past the halfway point, the pager settles on page 1 once the frames have run.
		activity.viewPager.endFakeDrag();
		Host.frames(activity);
		assertEquals(1, activity.viewPager.getCurrentItem());

		for (String transition : new String[] { "shelf", "layers" }) {
			// The transition setting applies on resume, so each pass pauses and resumes the
			// activity first.
			app.preferences.edit().putString("transaction", transition).commit();
			controller.pause().resume();
			right = halfSwipe(activity);
			// Halfway, shelf gives scale 0.85 and alpha 0.5, while layers gives scale 0.875, alpha
			// 0.5 and translationX of minus half the width.
			assertTrue(right.getScaleX() < 1f && right.getAlpha() < 1f);
			// Only layers holds the incoming page in place against the slide.
			assertEquals(transition.equals("layers"), right.getTranslationX() != 0f);
			activity.viewPager.endFakeDrag();
		}
	}

	/** Drags the first page halfway to the left and returns the page coming in. */
	static View halfSwipe(MainActivity activity) {
		// Frames first so any earlier scroll has settled and the pager has a width to drag by.
		Host.frames(activity);
		activity.viewPager.beginFakeDrag();
		// Dragging left by half the pager's width puts the incoming page at position 0.5.
		activity.viewPager.fakeDragBy(-activity.viewPager.getWidth() / 2f);
		return ((CategoryFragment) activity.pagerAdapter.getItem(1)).view;
	}

	@Test
	public void notificationFollowsTheSetting() throws Exception {
		MainActivity activity = Host.launch().get();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(activity.isServiceBound);
		// The activity must hold the very instance Host created, reached through the binder that
		// Host registered.
		assertEquals(Host.service.get(), activity.backgroundService);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// FLAG_ONGOING_EVENT is what setOngoing(true) sets, so the user cannot swipe the
		// notification away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Clears the tutorial so the next started activity is the settings screen.
		shadowOf(activity).getNextStartedActivity(); // the tutorial
		Host.drawerAction(activity, 2);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		SettingsTest.tap(settings, "showNotification");
		// Turning the setting off stops the service; serviceRequests destroys it, and onDestroy
		// cancels the notification.
		Host.serviceRequests();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		SettingsTest.tap(settings, "showNotification");
		// Turning it back on starts a new instance, whose onCreate posts the notification again.
		Host.serviceRequests();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

}

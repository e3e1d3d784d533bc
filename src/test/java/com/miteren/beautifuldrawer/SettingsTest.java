/*
 * Drives the settings screen the way a user would and checks that the main screen follows what it
 * stores. A launched main activity opens settings from its drawer, and the helpers tap a
 * preference row and then a choice in its dialog. Choices are read back from the stored
 * preferences and the list entries. After a pause and resume, the first category page is expected
 * to show the black theme and the layout without a header image.
 */
package com.miteren.beautifuldrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, and the main screen following what it stores. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	BeautifulDrawerApp app = (BeautifulDrawerApp) RuntimeEnvironment.getApplication();

	/** Taps the row of the setting with the given key. */
	static void tap(PreferencesActivity settings, String key) {
		ListView list = settings.getListView();
		for (int position = 0; position < list.getCount(); position++)
			if (list.getAdapter().getItem(position) == settings.findPreference(key))
				Host.tap(list, position);
	}

	/** Taps the setting with the given key, then the given choice in its dialog. */
	static void choose(PreferencesActivity settings, String key, int choice) {
		tap(settings, key);
		// Only the dialog opened by the tap just made is used, so tap must have found the row.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Host.tap(dialog.getListView(), choice);
		// The choice closes the dialog through a runnable posted on its window, which Robolectric
		// leaves unrun: close it as Android would.
		dialog.dismiss();
		Host.idle();
	}

	@Test
	public void choicesAreStoredAndTheMainScreenFollowsThem() throws Exception {
		Host.install("Alpha", "com.example.alpha", true);
		app.db.insert("Alpha", "com.example.alpha", 1);
		ActivityController<MainActivity> main = Host.launch();
		// The first started activity is the tutorial, so it is consumed here and the next one is
		// the settings screen.
		shadowOf(main.get()).getNextStartedActivity(); // the tutorial
		Host.drawerAction(main.get(), 2);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
		// The screen is expected to hold eleven preferences in all.
		assertEquals(11, settings.getPreferenceScreen().getPreferenceCount());

		// Choice 1 of the theme list stores "black", shown as "Black".
		choose(settings, "theme", 1);
		choose(settings, "layout", 2);
		assertEquals("black", app.preferences.getString("theme", null));
		assertEquals("Black", ((ListPreference) settings.findPreference("theme")).getEntry());

		// Pausing and resuming makes the main screen pick up the stored theme and layout, so the
		// page is read only afterwards.
		main.pause().resume();
		CategoryFragment page = (CategoryFragment) main.get().pagerAdapter.getItem(0);
		// Layout choice 2 leaves no header image in the page.
		assertNull(page.view.findViewById(R.id.headerImage));
		assertEquals(Color.BLACK, ((ColorDrawable) page.appsList.getBackground()).getColor());
		// The first row's label carries the black theme's white text.
		TextView name = (TextView) page.appsList.getAdapter().getView(0, null, page.appsList).findViewById(R.id.packageName);
		assertEquals(Color.WHITE, name.getCurrentTextColor());
	}

}

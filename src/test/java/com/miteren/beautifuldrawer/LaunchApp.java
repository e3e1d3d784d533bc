/*
 * A runnable demonstration rather than a check: it launches the app the launcher's way through
 * Host, prints the first page's title, the placeholder and whether it shows, every drawer entry,
 * and the activity started next, then renders the whole window into a PNG under target. Native
 * graphics mode makes the drawing produce real pixels instead of Robolectric's blank bitmaps.
 */
package com.miteren.beautifuldrawer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as Android's launcher would and prints what the screen shows.
 * Run it with: mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		MainActivity activity = Host.launch().get();
		// The first child of the pager is the first page's view once setup has laid it out.
		View page = activity.viewPager.getChildAt(0);
		System.out.println("Page: " + ((TextView) page.findViewById(R.id.category)).getText());
		System.out.println("Placeholder: " + ((TextView) page.findViewById(R.id.addApps)).getText()
				+ (page.findViewById(R.id.addAppsLayout).isShown() ? " (shown)" : " (hidden)"));
		for (ListView list : new ListView[] { activity.drawerListView, activity.drawerCategoriesList })
			for (int i = 0; i < list.getCount(); i++)
				System.out.println("Drawer: " + Host.text(list, i, R.id.drawerItem));
		// On a fresh start the next activity is the tutorial.
		System.out.println("Started next: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the image covers the full window.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen: target/launch.png");
	}

}

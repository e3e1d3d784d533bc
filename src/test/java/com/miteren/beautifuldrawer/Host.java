/*
 * Test helpers that stand in for Android parts Robolectric does not act out. launch starts
 * MainActivity from the manifest's launcher intent after preparing a BackgroundService instance
 * whose binder bindService hands out. serviceRequests must then run after anything that may start
 * or stop the service: it creates or destroys that instance and keeps ActivityManager's
 * running-service list in step, which is the state this class shares through the static service
 * field. The other helpers install apps, advance the clock by whole frames while drawing the
 * window so animations finish, and tap list rows or the menu key.
 */
package com.miteren.beautifuldrawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Plays Android's part that Robolectric leaves out: the launcher's start, the creation, binding
 * and stopping of BackgroundService, which ActivityManager then reports as running, installed
 * apps with their icons, and the frames that run animations.
 */
class Host {

	/**
	 * The controller for the current service instance; newService replaces it, and serviceRequests
	 * creates or destroys it.
	 */
	static ServiceController<BackgroundService> service;

	/** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		// AsyncTasks run on the calling thread, so their results are there when a step returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Taking the intent from the package manager means a changed launcher activity in the
		// manifest is what gets started.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// This must run before the activity starts, because MainActivity binds in its start-up and
		// Robolectric answers with whatever binder is registered at that moment.
		newService();
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(main, intent).setup();
		// MainActivity's start and bind are only queued during setup, so this is where the service
		// is actually created.
		serviceRequests();
		return controller;
	}

	/** The next instance of the service; bindService hands on its binder. */
	static void newService() {
		Application app = RuntimeEnvironment.getApplication();
		// Built but not created: onCreate, and with it the notification, waits for
		// serviceRequests.
		service = Robolectric.buildService(BackgroundService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.get().onBind(null));
	}

	/**
	 * Creates the service that startService asks for and destroys a stopped one, as Android
	 * would. Robolectric queues bindService's intents with startService's. MainActivity starts and
	 * then binds with one intent, so only an intent queued twice is a start; a bind alone (flags 0)
	 * creates nothing.
	 */
	static void serviceRequests() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A stop request counts only if the service is reported running; destroying it runs
		// onDestroy, which cancels the notification, and a fresh controller is readied for any
		// restart.
		if (shadowOf(app).getNextStoppedService() != null && !am.getRunningServices(1).isEmpty()) {
			service.destroy();
			shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
			newService();
		}
		List<Intent> requests = new ArrayList<>();
		// Drains every queued start and bind intent, so each call sees only the requests made
		// since the previous call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			requests.add(intent);
		// A set counts a repeated intent once: start plus bind with the same intent gives a list
		// of 2 and a set of 1, which means create, while a bind alone gives 1 and 1. The running
		// check stops a second create.
		if (new HashSet<>(requests).size() < requests.size() && am.getRunningServices(1).isEmpty()) {
			service.create();
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, BackgroundService.class);
			// Reporting the service as running is what MainActivity and the stop branch above read
			// to decide that it is up.
			shadowOf(am).setServices(new ArrayList<>(Collections.singletonList(info)));
		}
		// Runs what create and bind posted to the main thread, such as the connection callback,
		// before the caller checks anything.
		idle();
	}

	/** Installs an app, launchable or not, in the package manager. */
	static void install(String label, String packageName, boolean launchable) {
		// nonLocalizedLabel is the name the package manager reports for the app, so it is the name
		// the app's lists show.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(info);
		// Every installed app gets an icon, so rows that show icons always have a drawable.
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
		if (launchable) {
			// A MAIN/LAUNCHER activity is what gives the package a launch intent; without it,
			// launching the app fails in the app's own code.
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/** Lets a second of frames pass, drawing the window, so animations run to their end. */
	static void frames(Activity activity) {
		// 60 frames of 16 ms come to 960 ms of clock time.
		frames(activity.getWindow().getDecorView(), 60);
	}

	/**
	 * Frames of 16 ms, each drawing the window. Some animations post themselves again at once,
	 * so the clock moves on between their steps.
	 */
	static void frames(View window, int count) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// An offscreen 480×800 canvas; only the draw calls matter, since some animations advance
		// only while the window is drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < count; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// At most 10 tasks per frame, so a task that reposts itself at once cannot spin
			// forever on one frame; the next frame's clock step lets it move on.
			for (int task = 0; task < 10 && !looper.isIdle(); task++)
				looper.runOneTask();
			window.draw(canvas);
		}
	}

	/** Taps a list's row. */
	static void tap(ListView list, int position) {
		// The clicked view is a freshly made row rather than one on screen, so this works for rows
		// that are not laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
	}

	/** The text a row of the list shows in the given view, once the row's tasks are done. */
	static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		// Idles after getView because a row may fill its text from posted work.
		idle();
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs every main-thread task already due; it does not move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the drawer with the menu key and taps one of its actions. */
	static void drawerAction(MainActivity activity, int position) {
		menuKey(activity);
		// Positions index the fixed actions list: 0 Select apps, 1 Edit categories, 2 Settings, as
		// MainScreenTest checks.
		tap(activity.drawerListView, position);
		idle();
	}

	static void menuKey(Activity activity) {
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The frames let the drawer's open or close animation finish, so a second call toggles it
		// back.
		frames(activity);
	}

}

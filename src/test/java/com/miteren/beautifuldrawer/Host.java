package com.miteren.beautifuldrawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays Android's part that Robolectric leaves out: the launcher's start, and the creation,
 * binding and stopping of BackgroundService, which ActivityManager then reports as running.
 */
class Host {

	static ServiceController<BackgroundService> service;

	/** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		service = Robolectric.buildService(BackgroundService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.get().onBind(intent));
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(main, intent).setup();
		serviceRequests();
		return controller;
	}

	/** Creates a started service and destroys a stopped one, as Android would. */
	static void serviceRequests() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		if (shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
			shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		}
		if (shadowOf(app).getNextStartedService() != null) {
			service = Robolectric.buildService(BackgroundService.class).create();
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, BackgroundService.class);
			shadowOf(am).setServices(new ArrayList<>(Collections.singletonList(info)));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

}

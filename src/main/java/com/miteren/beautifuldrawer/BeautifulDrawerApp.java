/*
 * Sets up objects shared by the whole app when the process starts: the database wrapper, an
 * in-memory bitmap cache and a list of fragments other code can set and read. Theme colours live
 * in static fields, filled from the "theme" preference at start-up and refilled whenever any
 * shared preference changes, since the app registers itself as the listener.
 */
package com.miteren.beautifuldrawer;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BeautifulDrawerApp extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	ApplicationsDB db;
	LruCache<String, Bitmap> memCache;
	int maxSize;
	SharedPreferences preferences;
	String THEME;
	static int TEXT_COLOR, BACKGROUND_COLOR;
	List<Fragment> fragmentsList;

	@Override
	public void onCreate() {
		db = new ApplicationsDB(this);
		// Both numbers are in KiB: a 64 MiB heap gives 65536 KiB and a cache of 8192 KiB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		memCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In KiB, as cacheSize is.
				return bitmap.getByteCount() / 1024;
			}
		};
		fragmentsList = new ArrayList<Fragment>();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		getThemeProperties();

		super.onCreate();
	}

	public void setFragmentsList(List<Fragment> fragmentList) {
		fragmentsList = fragmentList;
	}

	public List<Fragment> getFragmentsList() {
		return fragmentsList;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		getThemeProperties();
		Log.d("APP", "app prefs change");
	}

	/**
	 * A missing preference counts as "white"; an unknown value leaves both colours as they were.
	 */
	public void getThemeProperties() {
		THEME = preferences.getString("theme", "white");
		if (THEME.equals("black")) {
			TEXT_COLOR = Color.WHITE;
			BACKGROUND_COLOR = Color.BLACK;
		}

		if (THEME.equals("white")) {
			TEXT_COLOR = Color.BLACK;
			BACKGROUND_COLOR = Color.WHITE;
		}

		if (THEME.equals("dark")) {
			TEXT_COLOR = Color.BLACK;
			BACKGROUND_COLOR = Color.GRAY;
		}

	}

}

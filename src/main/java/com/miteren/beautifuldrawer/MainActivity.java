package com.miteren.beautifuldrawer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one CategoryFragment page per category row, with a drawer holding fixed actions and the
 * same category list. Pages are rebuilt after the categories dialog closes, and on resume after
 * some preference changes.
 */
public class MainActivity extends FragmentActivity implements
		CategoriesDialog.OnDialogDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {

	String tag = "MainActivity";
	
	// Fields 
	BeautifulDrawerApp application;
	
	 List<Fragment> fragments;
	 
	 CategoryFragment currentFragment;
	 
	
	ViewPager viewPager;


	int BACKGROUND_COLOR;

	

	Cursor categoriesCursor;

	RelativeLayout addCategoriesLayout;

	// Drawer variables:
	ListView drawerListView;

	ListView drawerCategoriesList;

	DrawerLayout drawer;

	ArrayList<String> drawerItems;
	
	TextView noCategoriesMsg;
	
	ApplicationsDB appsDB;
	
	PagerAdapter pagerAdapter;
	
	SharedPreferences prefs;
	
	boolean prefsChanged = false;
	
	String currentCategory;
	
	boolean noCategories = false;
	
	int currentFragmentId;
	
	int CurrentCategoryId; // the category id of the current fragment being shown by
	// the view pager.
	
	BackgroundService backgroundService;
	
	boolean isServiceBound = false;
	
	ServiceConnection serviceConnection;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Get the BeautifulDrawerApp object:
		application = (BeautifulDrawerApp)getApplication();
		
		// Get the preferences:
		prefs = application.preferences;
		// Registering in onCreate lets changes made in PreferencesActivity set prefsChanged while
		// this activity is in the background.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		
		// check for the first time the app starts , if first time:  show tutorial.
		if(prefs.getString("tutorial", "show").equals("show")) { 
			
			Intent i = new Intent(this, Tutorial.class);
			startActivity(i);
			
			// Set preference
			prefs.edit().putString("tutorial", "dont show").commit();
		}
		
		// Get the BACKGROUND_COLOR constant from the BeautifulDrawerApp class:
		BACKGROUND_COLOR = BeautifulDrawerApp.BACKGROUND_COLOR;
		
		// Set the window to be full screen
		boolean fullScreen = prefs.getBoolean("fullScreen", false);
		if (fullScreen) {
			// requestWindowFeature has to run before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.main_activity);

		// Get applications D.B
		appsDB = application.db;

		addCategoriesLayout = (RelativeLayout) findViewById(R.id.addCategoriesLayout);

		// Find the ViewPager
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// Drawer layout
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int arg0) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// With no categories the adapter has no pages, so getItem is skipped. The category
				// is captured on opening so "Select apps" acts on the page that was visible.
				if (!noCategories) { // Only if we have at least one category.
					// Get the current fragment the ViewPager holds.
					currentFragment = (CategoryFragment) pagerAdapter
							.getItem(viewPager.getCurrentItem());
					// Get the name of the current category.
					currentCategory = currentFragment.getFragmentCategory();
					CurrentCategoryId = currentFragment.categoryId;
					Log.d(tag, "The current category is: " + currentCategory);
				}
							
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				

			}
		});

		// Drawer lists views
		// Categories list
		drawerCategoriesList = (ListView) findViewById(R.id.drawerCategoriesListView);
		
		// Selections list:
		drawerListView = (ListView) findViewById(R.id.drawerListView);
		drawerItems = getDrawerItems();		
		
		DrawerAdapter drawerAdapter = new DrawerAdapter(this, 0,
				drawerItems);
		
		drawerListView.setAdapter(drawerAdapter);

		// On item click listener
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Actions are matched on the literal strings from getDrawerItems. Renaming an item
				// there needs the same change here.
				String selectedDrawerItem = drawerItems.get(position);
				if (selectedDrawerItem.equals("Select apps")) {
					if (!noCategories) { // If we have at least one category
						Intent i = new Intent(MainActivity.this,
								ApplicationListActivity.class);
						i.putExtra("category_name", currentCategory); // pass
																		// current
																		// category's
																		// name
						i.putExtra("category_id", CurrentCategoryId);
						// Tell the fragment to refresh its content when it'll
						// be on screen.
						currentFragment.setNeedRefresh(true);
						startActivity(i);
					}
					else {
						Toast.makeText(MainActivity.this, "No categories. Add some.", Toast.LENGTH_LONG).show();
					}
				}
				if (selectedDrawerItem.equals("Edit categories")) {
					CategoriesDialog categoriesDialog = new CategoriesDialog();
					categoriesDialog.setEditCategoryMode(true);
					// Open a dialog that let's the user add a new category:
					categoriesDialog.show(getSupportFragmentManager(), null);
				}
				
				if (selectedDrawerItem.equals("Settings")) {
					
					Log.d(tag, "Settings");
					Intent i = new Intent(MainActivity.this, PreferencesActivity.class);
					startActivity(i);
				}
				
				drawer.closeDrawers();
			}

		});
		
		// If the notification is true than start the background service:
		handleNotification();		

		getFragments();
		
		
		
	}

	private void handleNotification() {
		
		// define service intent:
		Intent serviceIntent = new Intent(this, BackgroundService.class);
		
		// It defaults to true, so the service runs unless the user turned the notification off.
		if (!prefs.getBoolean("showNotification", true)) {
			Log.d(tag, "Notification is off.");
			// Check if service is running, and if it does kill it.
			if (isMyServiceRunning()) {
				Log.d(tag, "Stoping service.");
				stopService(serviceIntent);
			}
			
		}
		else { // Notification is on
			
			Log.d(tag, "Notification is on.");
			// if the service isn't running, then start it and bind it:
			if (!isMyServiceRunning()) { 
				Log.d(tag, "Starting service");
				
				startService(serviceIntent);
			}
			else {
				Log.d(tag, "Service already running...");
			}
			
			if (isServiceBound) unbindService(serviceConnection);
			serviceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// Set Service binder to the appropriate binder
					BackgroundService.LocalBinder mBinder = (BackgroundService.LocalBinder)binder;
					backgroundService = mBinder.getService();
					isServiceBound = true;
					
				}
			};
			
			// new bind service
			bindService(serviceIntent, serviceConnection, 0);
			
			
		}
		
		
	}



	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE scans every running service. A match is by class name only.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (BackgroundService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public List<Fragment> getFragments() {
		
		Log.d(tag, "Inside getFragments()");

		// buildNewFragmentsList and CheckForCategories read the field rather than a parameter, so
		// it must be assigned first. The adapter is attached to the pager last, after the new list
		// exists.
		if (categoriesCursor != null) categoriesCursor.close();
		categoriesCursor = appsDB.getCategories();
		
		// Build a new list of fragments
		fragments = buildNewFragmentsList(categoriesCursor);
		
		CheckForCategories();
		
		// New adapter
		pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
		// set transactions
		setTransaction();
		
		// Attach data to drawer list adapter
		getDrawerCategoriesList(categoriesCursor);

		// set the ViewPager with the adapter
		viewPager.setAdapter(pagerAdapter);

		return fragments;

	}





	@Override
	protected void onStop() {
		// Don't forget to unbind the service when stopping the activity
		super.onStop();
		if (isServiceBound) {
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}



	private List<Fragment> buildNewFragmentsList(Cursor cursor) {
		
		 
		CategoryFragment fragment;
		String category;
		int categoryId;
		List<Fragment> fragmentsList = new ArrayList<Fragment>();
		
		// This assumes a fresh cursor before the first row. It leaves the cursor past the end,
		// which is why CheckForCategories calls moveToFirst. Pages follow cursor order.
		while (categoriesCursor.moveToNext()) {
			category = categoriesCursor.getString(categoriesCursor
					.getColumnIndex(appsDB.CAT_NAME));
			categoryId = categoriesCursor.getInt(categoriesCursor
					.getColumnIndex(appsDB.CAT_ID));
			fragment = new CategoryFragment();
			fragment.setCategory(category, categoryId);
			fragmentsList.add(fragment);

		}
		
		
		return fragmentsList;
	}

	void getDrawerCategoriesList(final Cursor categoriesCursor) {

		CategoriesAdapter drawerListAdapter = new CategoriesAdapter(this, appsDB,
				categoriesCursor);

		drawerCategoriesList.setAdapter(drawerListAdapter);

		drawerCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The drawer row, cursor row and pager page share one index because all three come
				// from the same cursor.
				categoriesCursor.moveToPosition(position);
				String cat = categoriesCursor.getString(categoriesCursor
						.getColumnIndex(appsDB.CAT_NAME));
				Log.d(tag, cat);
				viewPager.setCurrentItem(position);

				drawer.closeDrawers();

			}
		});

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the drawer instead of showing a menu.

		if (drawer.isDrawerOpen(Gravity.START)) {

			drawer.closeDrawers();

		} else {

			drawer.openDrawer(Gravity.START);

		}

		// Returning false means no options menu is ever displayed.
		return false;
	}

	@Override
	public void onDialogDismiss() {
		Log.d(tag, "DISMISSED!");
		getFragments();

	}

	@Override
	protected void onResume() {
		
		// The flag is cleared after the rebuild so later resumes skip it.
		if (prefsChanged) { // If preferences changed
			Log.d(tag, "onResume");
			getFragments(); // Update fragments
			prefsChanged = false;
		}
		
		super.onResume();
	}



	ArrayList<String> getDrawerItems() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("Select apps");
		list.add("Edit categories");
		list.add("Settings");
		
		return list;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// When we see a preference change we switch a boolean to true so we
		// know in the onResume method to regenerate the fragments.
		if (key.equals("theme") || key.equals("transaction") || key.equals("showIcons") || key.equals("layout") || key.equals("categoryfonttype")) {
			Log.d(tag, "Prefs has changed!");
			prefsChanged = true;
		}
		if (key.equals("showNotification")) {
			prefsChanged = true;
			// This is applied immediately rather than waiting for onResume.
			handleNotification();
		}		
	}
	
	void CheckForCategories() {
		// We check if there's no categories add a different view with a message 
		// telling the user that he needs to add some.
		if (categoriesCursor.moveToFirst()) { // Has categories
			Log.d(tag, "has categories");
			noCategories = false;
			addCategoriesLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			
		}
		else {
			Log.d(tag, "no categories");
			noCategories = true;
			addCategoriesLayout.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
			
			addCategoriesLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CategoriesDialog categoriesDialog = new CategoriesDialog();
					categoriesDialog.setEditCategoryMode(true);
					// Open a dialog that let's the user add a new category:
					categoriesDialog.show(getSupportFragmentManager(), null);
					
				}
			});
		}
	}



	void setTransaction() {
		// A value other than these three leaves the current transformer in place. "classic"
		// removes it.
		String transaction = prefs.getString("transaction", "classic");
		
		if (transaction.equals("classic")) {
			viewPager.setPageTransformer(true, null);
		}
		if (transaction.equals("shelf")) {
			viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
		if (transaction.equals("layers")) {
			viewPager.setPageTransformer(true, new DepthPageTransformer());
		}
	}

}

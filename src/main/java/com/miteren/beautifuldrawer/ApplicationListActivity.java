package com.miteren.beautifuldrawer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick which installed apps belong to one category. The category is given by the
 * category_id and category_name extras.
 */
public class ApplicationListActivity extends FragmentActivity {

	ApplicationsDB appsDB;
	String tag = "MainActivity";
	List<PackageInfo> packageList;
	List<PackageInfo> finalPackageList;
	ListView appListView;
	TextView categoryTitle;
	String category;
	int categoryId;
	boolean filterUsedApps = true;
	PackageManager pm;
	AllAppsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_list);
		this.appsDB = ((BeautifulDrawerApp) this.getApplication()).db;
		Intent startingIntent = this.getIntent();
		// Falls back to 0 when the starting intent has no category_id extra.
		this.categoryId = startingIntent.getIntExtra("category_id", 0);
		this.category = startingIntent.getStringExtra("category_name");
		Log.d(tag, category);
		Log.d(tag, Integer.toString(categoryId));

		showApplicationList();
	}

	void showApplicationList(){

		// Get list of applications on device and fill the ListView
		this.pm = getPackageManager();
		// Each LoadAppsAsync run fills the list that stands here when the run is made, so every
		// new run gets a new list.
		this.finalPackageList = new ArrayList<>();
		this.appListView = (ListView) findViewById(R.id.categoriesListView);
		this.categoryTitle = (TextView) findViewById(R.id.categoryTitle);
		this.categoryTitle.setText(category);

		Toast.makeText(ApplicationListActivity.this,
				"Preparing applications list...",
				Toast.LENGTH_LONG)
				.show();

		// Load list of applications into listview
		LoadAppsAsync loadApps = new LoadAppsAsync(ApplicationListActivity.this);
		// The list is built off the UI thread. The adapter is attached later, in onPostExecute.
		loadApps.execute();

		// Filter button configurations
		final Button filterBtn = (Button) findViewById(R.id.filter_button);

		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// doInBackground reads filterUsedApps, so the flag must change before execute().
				if (filterUsedApps) {
					filterBtn.setText("Showing: All applications");
					filterUsedApps = false;
					// A new list for the new load: the one on screen, or an earlier load's, stays whole.
					finalPackageList = new ArrayList<>();
					LoadAppsAsync loadApps = new LoadAppsAsync(ApplicationListActivity.this);
					Toast.makeText(ApplicationListActivity.this,
							"Showing: All applications",
							Toast.LENGTH_SHORT)
							.show();
					loadApps.execute();
				} else {
					filterBtn.setText("Showing: Unassigned applications");
					filterUsedApps = true;
					finalPackageList = new ArrayList<>();
					LoadAppsAsync loadApps = new LoadAppsAsync(ApplicationListActivity.this);
					Toast.makeText(ApplicationListActivity.this,
							"Showing: Unassigned applications",
							Toast.LENGTH_SHORT)
							.show();
					loadApps.execute();
				}
			}
		});

		// Close button configuration
		Button closeBtn = (Button) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Load the applications asynchronously to ease application loading
	public class LoadAppsAsync extends AsyncTask<Void, Void, Void> {

		Context context;
		List<PackageInfo> loadedList = finalPackageList;

		public LoadAppsAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Get list of applications on device
			if(packageList != null) packageList.clear();
			packageList = pm.getInstalledPackages(0);
			List<String> usedApps = appsDB.getOtherCategoriesApps(categoryId);
			List<String> listedApps = appsDB.getListedApps(categoryId);

			// Filter the list so only launchable (all default applications) are shown
			// and not services or KB apps
			int packageListSize = packageList.size();

			for (int i=0; i<packageListSize; i++){

				PackageInfo pInfo = packageList.get(i);

				// Unassigned mode shows two kinds of app. It keeps launchable apps that no other
				// category holds. It also keeps apps that another category holds and that this
				// category lists too. A launchable app held only by another category is hidden.
				if( filterUsedApps ){
					if((pm.getLaunchIntentForPackage(pInfo.packageName) != null &&
							!usedApps.contains(pInfo.packageName))
							||
							(usedApps.contains(pInfo.packageName) &&
							listedApps.contains(pInfo.packageName))){
						loadedList.add(pInfo);
						Log.d(tag, "Adding to list: " + pInfo.packageName);
					}
				} else {
					// All mode shows every launchable app, whatever category it belongs to.
					if(pm.getLaunchIntentForPackage(pInfo.packageName) != null) {
						loadedList.add(pInfo);
						Log.d(tag, "Adding to list: " + pInfo.packageName);
					}
				}

			}

			// Finally, sort the final package list by app name and fill ListView
			Collections.sort(loadedList, new Comparator<PackageInfo>() {
				// The labels are compared with String.compareTo, which is case-sensitive. "Zoo"
				// therefore sorts before "apple". loadLabel runs on every comparison.
				@Override
				public int compare(PackageInfo obj1, PackageInfo obj2) {
					final String obj1Str = String.
							valueOf(obj1.applicationInfo.loadLabel(pm));
					final String obj2Str = String.
							valueOf(obj2.applicationInfo.loadLabel(pm));
					return obj1Str.compareTo(obj2Str);
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// A new adapter is built on each load, so it reads the category's listed apps again
			// from the database.
			adapter = new AllAppsAdapter(context, 0,
					loadedList, appsDB, categoryId);
			appListView.setAdapter(adapter);
			super.onPostExecute(result);
		}


	}

}

/*
 * Shows installed packages as list rows, each with an icon, a label and a checkbox that marks
 * whether the package belongs to one category. When the adapter is built, it reads that category's
 * package names from the database into an in-memory list. Each bind sets the checkbox from that
 * list. A click on the checkbox inserts or removes the database row and updates the list to match,
 * so rows that are reused later show the new state without a fresh query.
 */
package com.miteren.beautifuldrawer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AllAppsAdapter extends ArrayAdapter<PackageInfo> {

	CheckBox checkBox;
	/**
	 * Package names assigned to the category; loaded once in the constructor, then kept in step
	 * with checkbox clicks.
	 */
	ArrayList<String> listedApps;
	List<PackageInfo> packageList;
	Context context;
	int id;
	ApplicationsDB db;
	PackageManager pm;
	LayoutInflater inflater;
	ImageView icon;
	ArrayList<String> apps;
	ViewHolder holder;
	Drawable packageIcons;
	String tag = "allAppsAdapter";
	Typeface tf;

	public AllAppsAdapter(Context context, int textViewResourceId,
						  List<PackageInfo> packList, ApplicationsDB db, int categoryId) {

		super(context, textViewResourceId, packList);

		this.context = context;
		this.packageList = packList;
		this.pm = context.getPackageManager();
		this.db = db;
		this.id = categoryId;
		// Must run after db and id are assigned, because getListedApps queries db.getApps(id).
		listedApps = getListedApps();
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

	}

	/**
	 * Caches a row's child views in the row's tag, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView appName;
		CheckBox checkBox;
		ImageView icon;
		int position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		final PackageInfo currentItem = packageList.get(position);
		final String packageName = currentItem.applicationInfo.packageName;
		// The label is captured by the click listener below and stored in the database on insert.
		final String appNameStr = (String) currentItem.applicationInfo.loadLabel(pm);

		if (view == null){
			inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.app_list_row, null);

			holder = new ViewHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.appCheckBox);
			holder.icon = (ImageView) view.findViewById(R.id.packageListIcon);
			holder.appName = (TextView) view.findViewById(R.id.packageName);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		try {
			packageIcons = this.context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		holder.icon.setImageDrawable(packageIcons);

		holder.checkBox.setTag(currentItem);

		// Set on every bind because a reused checkbox keeps the previous row's state: if a checked
		// row for package A is reused for package B and B is not in listedApps, it becomes
		// unchecked here.
		if (listedApps.contains(currentItem.applicationInfo.packageName)) {
			holder.checkBox.setChecked(true);
			Log.d(tag, packageName + " is checked...");
		} else {
			holder.checkBox.setChecked(false);
		}

		// A new listener is set on every bind so it captures this row's package name and label;
		// isChecked() is read after the toggle, so it gives the new state.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(tag, String.valueOf(view.getTag()));
				if (((CheckBox) view).isChecked()) {
					db.insert(appNameStr, packageName, id);
					// Updating the list along with the database keeps later binds consistent
					// without a new query.
					listedApps.add(packageName);
					Log.d(tag, "inserting to db: " + packageName +
									" Now listedApps count is:" +
									Integer.toString(listedApps.size())
					);

				} else {
					db.removeApplicationByPackage(packageName, id);
					listedApps.remove(packageName);
					Log.d(tag, "removing from db: " + packageName +
									" in category: " +
									Integer.toString(id) +
									" Now listedApps count is:" +
									Integer.toString(listedApps.size())
					);
				}
			}
		});

		holder.appName.setText(appNameStr);
		holder.appName.setTypeface(tf);

		return view;
	}


	/**
	 * Walks every row of the category's cursor, collects the package-name column, and closes the
	 * cursor; an empty cursor yields an empty list.
	 */
	ArrayList<String> getListedApps (){

		Cursor allApps = db.getApps(id);

		// Get all apps for this category and put into an arraylist
		apps = new ArrayList<String>();
		while(allApps.moveToNext()){
			String currentPackage = (allApps.getString
					(allApps.getColumnIndex(db.APPS_PackageName)));
			apps.add(currentPackage);
			Log.d(tag, "Found listed app: " + currentPackage);
		}
		allApps.close();
		Log.d(tag, "apps size is: " + Integer.toString(apps.size()));
		return apps;

	}


}

/*
 * Displays the applications of one category, read from ApplicationsDB and ordered by name or by
 * usage according to the sorting preference, under a header image and a styled title. The category
 * id and name come from setCategory before onCreate, or from the saved-state bundle when the
 * fragment is recreated. Tapping an app launches it and raises its usage count, and a long press
 * removes it after confirmation. A long press on the header opens the gallery; onActivityResult
 * stores the picked path, and onResume shows it through refreshList. refreshList also runs on
 * every shared-preference change, re-querying the cursor, rebinding the adapter and reloading the
 * header.
 */
package com.miteren.beautifuldrawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class CategoryFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	String category,startOfImagePath,categoryImagePath;
	ApplicationsDB appsDB;
	Cursor appsCursor;
	ApplicationsAdapter adapter;
	TextView categoryText; 
	ListView appsList;
	int categoryId;
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	int RESULT_LOAD_IMAGE = 1;
	SharedPreferences prefs;
	String tag = "Fragment";
	DrawerLayout drawer;
	PackageManager packageManager;
	Bitmap bitmapImage;
	Typeface tf;
	LruCache<String, Bitmap> memCache;
	/**
	 * Set when the gallery is opened or by setNeedRefresh; onResume then runs refreshList once and
	 * clears it.
	 */
	boolean needRefresh = false;
	View view;
	RelativeLayout addAppsLayout;
	TextView addAppsText, addAppsDots;
	
	/**
	 * Colors copied from BeautifulDrawerApp when the fragment is constructed and used for the list
	 * and the empty placeholder.
	 */
	int BACKGROUND_COLOR = BeautifulDrawerApp.BACKGROUND_COLOR;
	int TEXT_COLOR = BeautifulDrawerApp.TEXT_COLOR;
	
	HashMap<String, Drawable> iconsHashMap;
	
	Context context;
	Button selectApps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appsDB = ((BeautifulDrawerApp)getActivity().getApplication()).db;
		packageManager = getActivity().getPackageManager();
		context = getActivity();
		
		
		// When setCategory was not called (id 0 or name null), as after the system recreates the
		// fragment, both values are read from the bundle that onSaveInstanceState wrote.
		if ((categoryId == 0) || (category == null)){
			Log.d(tag, "categoryId is null!!!");
			categoryId = savedInstanceState.getInt("id");
			category = savedInstanceState.getString("name");
		}		
		
		prefs = ((BeautifulDrawerApp)getActivity().getApplication()).preferences;
		// Registered here and unregistered in onDestroy; every change calls
		// onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// getSortingMethod returns 1 for the "name" setting, which gives the alphabetical cursor;
		// any other setting gives the usage-ordered cursor.
		if (getSortingMethod() == 1){
			appsCursor = appsDB.getApps(categoryId);
			Log.d(tag, "Getting apps by A-Z");		
		}
		else {
			appsCursor = appsDB.getAppsByUsage(categoryId);
			Log.d(tag, "Getting apps by Usage");		
		}
		
		// The adapter is built before any view exists; onCreateView attaches it to the list.
		adapter = new ApplicationsAdapter(getActivity(),appsCursor, appsDB, prefs);
		categoryImagePath = appsDB.getImagePath(categoryId);
		memCache = ((BeautifulDrawerApp)getActivity().getApplication()).memCache;
							
		
		// "1" is the default. setCategoryFont sets tf only for "1", "2" or "3", so any other value
		// leaves it unchanged.
		String fontType = prefs.getString("categoryfonttype", "1");
		
		setCategoryFont(fontType);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	outState.putInt("id", categoryId);
	outState.putString("name", category);	
		super.onSaveInstanceState(outState);
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// The layout resource is chosen from the "layout" preference through getLayout.
		view = inflater.inflate(getLayout(), container, false);
		appsList = (ListView) view.findViewById(R.id.appsListView);
		appsList.setBackgroundColor(BACKGROUND_COLOR);
		
		addAppsLayout = (RelativeLayout) view.findViewById(R.id.addAppsLayout);
		addAppsText = (TextView) view.findViewById(R.id.addApps);
		addAppsDots = (TextView) view.findViewById(R.id.addAppsDots);

		// Needs the cursor from onCreate and the placeholder views found just above.
		checkForApps();
				
		categoryText = (TextView) view.findViewById(R.id.category);
		categoryText.setText(category);
		categoryText.setTypeface(tf);
		
		// The size is stored as a string, for example "32", and parsed to an integer.
		categoryText.setTextSize(Integer.valueOf(prefs.getString("categoriesFontSize", "32")));
		
		ImageView headerImage = (ImageView) view.findViewById(R.id.headerImage);
		
		// Without a stored path the header keeps the image from the layout here, whereas
		// refreshList falls back to stored image 1.
		if (isThereImagePath())
			setHeaderImage(headerImage);	
		
		appsList.setAdapter(adapter);
		
		appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			
				// List positions match cursor rows because the adapter wraps this same cursor.
				appsCursor.moveToPosition(position);
				String selectedApp = appsCursor.getString(appsCursor.getColumnIndex(appsDB.APPS_Name));
				int appId = appsCursor.getInt(appsCursor.getColumnIndex(appsDB.APPS_ID));
				String selectedAppPackage= appsCursor.getString(appsCursor.getColumnIndex(appsDB.APPS_PackageName));
				
				
				Intent launchApp = packageManager.getLaunchIntentForPackage(selectedAppPackage);
				
				// Usage is counted before the launch, so it rises even when the launch fails. Any
				// exception from startActivity shows the toast instead.
				appsDB.increaseUsage(appId);
				try {
				startActivity(launchApp);
				}
				catch (Exception e){
					Toast.makeText(context, "Oops, Cant find the application.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		appsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				appsCursor.moveToPosition(position);
				final int appId = appsCursor.getInt(appsCursor.getColumnIndex(appsDB.APPS_ID));

				AlertDialogManager alert = new AlertDialogManager();
				
				// Removal asks for confirmation. On OK the app is removed by its id and the list
				// is rebuilt, and any failure in refreshList is only logged.
				AlertDialog.Builder alertDialog = alert.createDialog(context,"Remove application from list", "Are you sure?");
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    appsDB.removeApplication(appId);
				    Toast.makeText(context, "Application removed from list.", Toast.LENGTH_SHORT).show();
				    try {
						refreshList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					}});
					alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							}
						});

						AlertDialog alert1 = alertDialog.create();
						alert1.show();

					
					// Returning true consumes the long press, so the normal click handler does not
					// also launch the app.
					return true;
			}
		});
		
		
		// findViewById returns null when the inflated layout has no headerImage view, so the
		// picker is wired up only when that view exists.
		if (headerImage != null)
			headerImage.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					Intent gallery =
			                 new Intent(Intent.ACTION_PICK,
			                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			         
			         startActivityForResult(gallery, RESULT_LOAD_IMAGE);

			         // When the picker returns, onActivityResult runs before onResume, so the
			         // refresh in onResume sees the newly stored path.
			         needRefresh = true;
						
					return true;
				}
			});
		
	
		return view;
	}
	
	
	public void setNeedRefresh(boolean x){
		needRefresh = x;
		Log.d(tag, category + " refresh is " +Boolean.toString(x));
	}
	

	
	/**
	 * Chooses the header picture from categoryImagePath. A "###" prefix names a built-in drawable
	 * by number, any other path is a file taken from memCache or loaded by ImageAsync, and no path
	 * shows stored image 1.
	 */
	private void setHeaderImage(ImageView headerImage){
		
		if (headerImage != null){
			
			// paths starting with "###" refer to a built-in image by its key
			startOfImagePath = categoryImagePath != null ? categoryImagePath.substring(0, 3) : "";
			
			if (startOfImagePath.equals("###") == false)
						
				if ((categoryImagePath != null) && (headerImage != null)){		
					Log.d(tag, "Image path: "+ categoryImagePath);
					// memCache is keyed by path. On a miss, ImageAsync is given the view, the
					// cache and the activity and is started on the path.
					Bitmap cachedBitmap = memCache.get(categoryImagePath);
					if (cachedBitmap == null){
						ImageAsync imageAsync = new ImageAsync(headerImage, memCache, getActivity());
			            imageAsync.execute(categoryImagePath);  
					}
					else
						if (headerImage != null)	
							headerImage.setImageBitmap(cachedBitmap);
				}			
			if (categoryImagePath != null){
			if (startOfImagePath.equals("###")){
				// The rest after the prefix is parsed as the key; for example, "###3" gives 3 and
				// R.drawable.oldcar.
				String keyString = categoryImagePath.substring(3);
				int key = Integer.valueOf(keyString);
				Log.d(tag, "image key = "+Integer.toString(key));
				headerImage.setImageDrawable(getStoredImage(key));
			
			}
			}

			
			if (isThereImagePath() == false)
				headerImage.setImageDrawable(getStoredImage(1));	
			}

	}
	
	private boolean isThereImagePath(){
		
		return (categoryImagePath != null);

	}
	
	/**
	 * Maps keys 1 to 5 to bundled drawables; any other key gets the same drawable as key 1.
	 */
	private Drawable getStoredImage(int imageKey) {

		Drawable drawable;

		switch (imageKey) {

		case 1:
			drawable = getResources().getDrawable(R.drawable.green);
			break;
		case 2:
			drawable = getResources().getDrawable(R.drawable.pond);
			break;
		case 3:
			drawable = getResources().getDrawable(R.drawable.oldcar);
			break;
		case 4:
			drawable = getResources().getDrawable(R.drawable.gate);
			break;
		case 5:
			drawable = getResources().getDrawable(R.drawable.sunset);
			break;
		default:
			drawable = getResources().getDrawable(R.drawable.green);

		}

		return drawable;

	}
	
	/**
	 * moveToFirst returns true only when the category has at least one app. Otherwise the list is
	 * hidden and the add-apps placeholder is shown in the theme colors.
	 */
	void checkForApps(){
		if (appsCursor.moveToFirst()){
			addAppsLayout.setVisibility(View.GONE);
			appsList.setVisibility(View.VISIBLE);
		}else
			{
			addAppsText.setTextColor(TEXT_COLOR);
			addAppsDots.setTextColor(TEXT_COLOR);
			addAppsLayout.setBackgroundColor(BACKGROUND_COLOR);
			addAppsLayout.setVisibility(View.VISIBLE);
			appsList.setVisibility(View.GONE);
		}
		
	}

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(tag, "inside onActivityResult()");
        // Only the request code and a non-null intent are checked. The content URI is queried for
        // the MediaStore DATA column to get a file path, which becomes the category's image path;
        // the header updates later in onResume through needRefresh.
        if (requestCode == RESULT_LOAD_IMAGE && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            cursor.close();
            
            appsDB.updateImage(categoryId, imagePath);
        }
      
    }
    
    /**
     * Must be called before onCreate; otherwise onCreate reads the id and name from the
     * saved-state bundle.
     */
    void setCategory(String category, int category_id){
		
		this.category = category;
		this.categoryId = category_id;
		

	}
    
    /**
     * Order matters: the old cursor is closed, the placeholder state is set from the new cursor
     * before the adapter is replaced, then the image path is re-read.
     */
    void refreshList() throws Exception{
    	appsCursor.close();
    	if (getSortingMethod() == 1)
    		appsCursor = appsDB.getApps(categoryId);
    	else 
    		appsCursor = appsDB.getAppsByUsage(categoryId);

	
		checkForApps();
		adapter = new ApplicationsAdapter(getActivity(),appsCursor, appsDB, prefs);
		appsList.setAdapter(adapter);

		// view is the root kept by onCreateView, so the header is looked up in it again on every
		// refresh.
		ImageView headerImage = (ImageView) view.findViewById(R.id.headerImage);
		
		// The path is re-read because onActivityResult may have stored a new one since the last
		// load.
		categoryImagePath = appsDB.getImagePath(categoryId);
		setHeaderImage(headerImage);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so a destroyed fragment receives no further
		// preference callbacks.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
    public void onResume() {
		
		if (needRefresh == true){
			Log.d(tag, "refreshing fragment.");
			
			try {
				refreshList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			needRefresh = false;
		}		
		   super.onResume();
	
		
		}

	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// A change to any key re-applies the font size and rebuilds the list, which also picks up
		// a new sorting choice. The typeface and layout are read only in onCreate and
		// onCreateView.
		categoryText.setTextSize(Integer.valueOf(prefs.getString("categoriesFontSize", "32")));
		try {
			refreshList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	String getFragmentCategory(){
		return category;
	}
	
private void setCategoryFont(String fontType){
		
		if (fontType.equals("1")){
		tf = Typeface.createFromAsset(context.getAssets(),
		        "fonts/Roboto-Medium.ttf");
		}
		else if (fontType.equals("2"))
			tf = Typeface.createFromAsset(context.getAssets(),
			        "fonts/ADAM.otf");
		
		else if (fontType.equals("3"))
			tf = Typeface.createFromAsset(context.getAssets(),
			        "fonts/AlegreyaSC-Bold.otf");
    	}
    
  /**
   * Returns 1 for "name", which is also the default, and 2 for every other value.
   */
  int getSortingMethod(){
		
		String sorting = prefs.getString("sorting", "name");
		
		if (sorting.equals("name"))
		{
			Log.d(tag, "Sorting: A-Z");
			return 1;
		}
		else
		{
			Log.d(tag, "Sorting: Usage");
			return 2;
		}



	}
  
  /**
   * Values other than "default" and "small" fall through to category_apps_none.
   */
  int getLayout(){
	  String layout = prefs.getString("layout", "default");
	  Log.d(tag, "Layout: "+layout);
	  if (layout.equals("default"))
		  return R.layout.category_apps;
	  else if (layout.equals("small"))
		  return R.layout.category_apps_small;
	  else
		  return R.layout.category_apps_none;
  }

  /**
   * Builds a map from package name to icon for every app in the category. It uses its own
   * alphabetical cursor, which shadows the field and is closed here. A package that PackageManager
   * cannot find is stored with a null icon.
   */
  HashMap<String, Drawable> getApplicationsIcons() {
	  HashMap<String, Drawable> hashMap = new HashMap<String, Drawable>();
	  Cursor appsCursor = appsDB.getApps(categoryId);	  
	  
		while (appsCursor.moveToNext()){
			String currentApp = appsCursor.getString(appsCursor.getColumnIndex(appsDB.APPS_PackageName)); 
				Drawable icon = null;
				try {
					icon = context.getPackageManager().getApplicationIcon(currentApp);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}		
				Log.d(tag, "HashMap:" +currentApp);
				hashMap.put(currentApp, icon);				
		}
		appsCursor.close();
	return hashMap;
  	}
  


}

/*
 * Stores the drawer's apps and categories in two SQLite tables and offers the queries the rest of
 * the app uses on them. Each app row holds a name, package name, owning category id and a launch
 * counter; each category row holds a name, an image path and a position. Category positions stay a
 * run of whole numbers starting at 0: inserts append at MAX+1, deletes shift higher positions
 * down, and moves swap two rows' positions. Most methods reopen the shared db field from the inner
 * DBHelper before each query, and the Cursor-returning ones leave the cursor open for the caller
 * to close.
 */
package com.miteren.beautifuldrawer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Apps and Categories both name their key BaseColumns._ID and a text column "Name", so APPS_ID and
 * CAT_ID, and APPS_Name and CAT_NAME, hold the same strings.
 */
public class ApplicationsDB {
	String DB_NAME = "apps.db";
	int DB_VERSION = 3;
	String APPS_TABLE = "Apps";
	String APPS_ID = BaseColumns._ID;
	String APPS_Name = "Name";
	String APPS_PackageName = "Package_name";
	String APPS_Category = "Category";
	String APPS_Usage = "Usage";
	String CAT_TABLE = "Categories";
	String CAT_ID = BaseColumns._ID;
	String CAT_NAME = "Name";
	String CAT_IMAGE = "Image_Path";
	String CAT_POSITION = "Position";
	DBHelper dbHelper;
	String tag = "ApplicationDB";
	SQLiteDatabase db;
	Context context;

	/**
	 * Opening and closing a readable database here makes SQLiteOpenHelper run onCreate or
	 * onUpgrade as soon as the wrapper is built, not on the first real query.
	 */
	ApplicationsDB(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
		db = dbHelper.getReadableDatabase(); // Creating db
		db.close(); // and closing
	}

	/**
	 * New apps start with a launch count of 0, which increaseUsage later raises.
	 */
	void insert(String app_name, String package_name, int category_id) {
		db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(APPS_Name, app_name);
		values.put(APPS_PackageName, package_name);
		values.put(APPS_Category, category_id);
		values.put(APPS_Usage, 0);
		db.insert(APPS_TABLE, null, values);
		db.close();
	}

	void removeApplication(int app_id) {
		db = dbHelper.getWritableDatabase();
		db.delete(APPS_TABLE, APPS_ID + "=" + app_id, null);
	}

	/**
	 * Only the app row in the given category is removed, so the same package listed in another
	 * category stays.
	 */
	void removeApplicationByPackage(String package_name, int category_id) {
		db = dbHelper.getWritableDatabase();
		db.delete(APPS_TABLE, APPS_PackageName + "=? and "
				+ APPS_Category + "=" + category_id,
				new String[] { String.valueOf(package_name) });
	}

	/**
	 * The new category goes after the last one; with categories at positions 0 to 2 it gets
	 * position 3. Its image path is "###" followed by a random number from 1 to 5.
	 */
	void insertCategory(String name) {
		db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CAT_NAME, name);
		int MaxCategoryPosition = getMaxCategoryPosition(db);
		Log.d(tag, "Max:" + Integer.toString(MaxCategoryPosition));
		int position = MaxCategoryPosition + 1;
		values.put(CAT_POSITION, position);
		values.put(CAT_NAME, name);
		int randomImageKey = randomizeStoredImage();
		values.put(CAT_IMAGE, "###" + Integer.toString(randomImageKey));
		db.insert(CAT_TABLE, null, values);
		db.close();
	}

	void updateImage(int category_id, String image_path) {
		db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CAT_IMAGE, image_path);

		db.update(CAT_TABLE, values, CAT_ID + "=" + category_id, null);
		db.close();
	}

	/**
	 * category_id must name an existing row; the first row's image column is read without checking
	 * that the cursor is non-empty.
	 */
	String getImagePath(int category_id) {
		db = dbHelper.getReadableDatabase();
		String image_sql = "SELECT " + CAT_IMAGE + " FROM " + CAT_TABLE
				+ " WHERE " + CAT_ID + "=" + category_id;
		Log.d(tag,
				"Getting image for category ID: "
						+ Integer.toString(category_id));
		Cursor imagePathCursor = db.rawQuery(image_sql, null);
		imagePathCursor.moveToFirst();
		String imagePath = imagePathCursor.getString(imagePathCursor
				.getColumnIndex(CAT_IMAGE));
		imagePathCursor.close();
		return imagePath;
	}

	private int randomizeStoredImage() {
		return new Random().nextInt(5) + 1;
	}

	/**
	 * The position is read before the row is deleted, then every higher position drops by one so
	 * no gap is left; deleting position 1 from 0,1,2,3 turns 2 and 3 into 1 and 2. The category's
	 * app rows are deleted with it.
	 */
	void deleteCategory(int id) {
		db = dbHelper.getWritableDatabase();

		int deletedCategoryPosition = getPosition(id);
		String updatePositionsSQL = "UPDATE " + CAT_TABLE + " SET "
				+ CAT_POSITION + "=" + CAT_POSITION + "-1" + " WHERE "
				+ CAT_POSITION + ">" + deletedCategoryPosition;
		Log.d(tag, updatePositionsSQL);
		db.execSQL(updatePositionsSQL);

		db.delete(CAT_TABLE, CAT_ID + "=" + id, null);
		db.delete(APPS_TABLE, APPS_Category + "=" + id, null);
		Log.d(tag, "removed category.");
		db.close();
	}

	/**
	 * Works on the database handed in, as onCreate needs, and sets no image, so the image column
	 * stays null.
	 */
	void insertCategory(String name, SQLiteDatabase database) {

		ContentValues values = new ContentValues();
		values.put(CAT_NAME, name);

		int MaxCategoryPosition = getMaxCategoryPosition(database);
		Log.d(tag, "Max:" + Integer.toString(MaxCategoryPosition));
		int position = MaxCategoryPosition + 1;
		values.put(CAT_POSITION, position);

		database.insert(CAT_TABLE, null, values);
	}

	void editCategory(int category_id, String category_name) {
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CAT_NAME, category_name);

		db.update(CAT_TABLE, values, CAT_ID + "=" + category_id, null);
		Log.d(tag, "Category name updated to " + category_name);
	}

	/**
	 * Returns -1 when the table is empty, because MAX over no rows is NULL, so the first category
	 * inserted gets position 0.
	 */
	int getMaxCategoryPosition(SQLiteDatabase database) {

		String maxPositionStr = "SELECT MAX(" + CAT_POSITION + ") as "
				+ CAT_POSITION + " FROM " + CAT_TABLE;

		Cursor maxPosition = database.rawQuery(maxPositionStr, null);
		maxPosition.moveToFirst();
		int max;

		if (maxPosition.isNull(maxPosition.getColumnIndex(CAT_POSITION))) {
			max = -1;
			Log.d(tag, " max values is null");
		} else {
			max = maxPosition.getInt(maxPosition.getColumnIndex(CAT_POSITION));
			Log.d(tag, " max values is NOT null");
		}
		maxPosition.close();

		return max;
	}

	/**
	 * The category must exist; the position is read from the first row without checking that one
	 * was found.
	 */
	int getPosition(int category_id) {
		db = dbHelper.getReadableDatabase();
		Cursor position = db.query(CAT_TABLE, null, CAT_ID + "=" + category_id,
				null, null, null, null);
		position.moveToFirst();
		int pos = position.getInt(position.getColumnIndex(CAT_POSITION));
		position.close();
		return pos;
	}

	/**
	 * Returns -1 when no category holds that position, which the move methods use to stop at
	 * either end.
	 */
	int getCategoryFromPosition(int position) {
		db = dbHelper.getReadableDatabase();
		int i;
		Cursor category = db.query(CAT_TABLE, null, CAT_POSITION + "="
				+ position, null, null, null, null);
		if (!category.moveToFirst()) {
			Log.d(tag, "returned -1");
			i = -1;
		} else {
			i = category.getInt(category.getColumnIndex(CAT_ID));
		}
		category.close();
		return i;

	}

	void updatePosition(int category_id, int newPosition) {
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CAT_POSITION, newPosition);

		db.update(CAT_TABLE, values, CAT_ID + "=" + category_id, null);
		db.close();
	}

	void updatePositionOnUpdate(SQLiteDatabase db, int category_id,
			int newPosition) {
		ContentValues values = new ContentValues();
		values.put(CAT_POSITION, newPosition);

		db.update(CAT_TABLE, values, CAT_ID + "=" + category_id, null);
	}

	/**
	 * from is taken as the category's current position. The category swaps positions with
	 * whichever one sits at to; if none does, nothing changes.
	 */
	void moveCategory(int category_id, int from, int to) {
		db = dbHelper.getWritableDatabase();


		int currentPosition = from;
		int newPosition = to;


		int movedCategoryId = getCategoryFromPosition(newPosition);

		if (movedCategoryId == -1) {
			Log.d(tag, "Finishing moving.");
		} else {
			Log.d("CategoriesDialog", "Move id:" + Integer.toString(category_id) +" from:"+Integer.toString(currentPosition)+" to:"+Integer.toString(newPosition));

			updatePosition(category_id, newPosition);
			updatePosition(movedCategoryId, currentPosition);

		}
	}

	/**
	 * Up means the next higher position number: at position 2 it swaps with the category at 3, and
	 * the topmost category stays put.
	 */
	void moveCategoryUp(int category_id) {
		db = dbHelper.getWritableDatabase();

		int currentPosition = getPosition(category_id);
		int newPosition = currentPosition + 1;

		int movedCategoryId = getCategoryFromPosition(newPosition);

		if (movedCategoryId == -1) {
			Log.d(tag, "Finishing moving.");
		} else {

			updatePosition(category_id, newPosition);
			updatePosition(movedCategoryId, currentPosition);

		}
	}

	/**
	 * Swaps with the category one position lower; a category at position 0 stays put, since
	 * nothing is found at -1.
	 */
	void moveCategoryDown(int category_id) {
		db = dbHelper.getWritableDatabase();

		int currentPosition = getPosition(category_id);
		int newPosition = currentPosition - 1;

		int movedCategoryId = getCategoryFromPosition(newPosition);

		if (movedCategoryId == -1) {
			Log.d(tag, "Finishing moving.");
		} else {

			updatePosition(category_id, newPosition);
			updatePosition(movedCategoryId, currentPosition);

		}
	}

	Cursor getAllApps() {
		db = dbHelper.getReadableDatabase();

		Cursor allAppsCursor = db.query(APPS_TABLE, null, null, null, null,
				null, APPS_Name);
		return allAppsCursor;

	}

	/**
	 * Most-launched apps come first, and ties are broken by name.
	 */
	Cursor getAllAppsByUsage() {
		db = dbHelper.getReadableDatabase();

		Cursor allAppsCursor = db.query(APPS_TABLE, null, null, null, null,
				null, APPS_Usage + " desc ," + APPS_Name);
		return allAppsCursor;

	}

	Cursor getApps(int category_id) {
		db = dbHelper.getReadableDatabase();

		Cursor getAppsCursor = db.query(APPS_TABLE, null, APPS_Category + "="
				+ category_id, null, null, null, APPS_Name);
		return getAppsCursor;

	}

	Cursor getAppsByUsage(int category_id) {
		db = dbHelper.getReadableDatabase();

		Cursor getAppsCursor = db.query(APPS_TABLE, null, APPS_Category + "="
				+ category_id, null, null, null, APPS_Usage + " desc ,"
				+ APPS_Name);
		return getAppsCursor;
	}

	/**
	 * Gives package names of apps filed under any other category, one entry per row, so a package
	 * in two other categories appears twice.
	 */
	List<String> getOtherCategoriesApps(int category_id) {
		db = dbHelper.getReadableDatabase();
		String query_sql = "SELECT " + APPS_PackageName + " FROM "
				+ APPS_TABLE + " WHERE " + APPS_Category + " != " + category_id;

		Cursor query = db.rawQuery(query_sql, null);
		List<String> usedApps = new ArrayList<String>();
		while (query.moveToNext()) {

			String currentItem = query.getString(query
					.getColumnIndex(APPS_PackageName));
			Log.d(tag, "Filtering app from list:" + currentItem);
			usedApps.add(currentItem);
		}
		query.close();

		return usedApps;
	}

	/**
	 * Built on getApps and closes its cursor, so the result is in name order.
	 */
	ArrayList<String> getListedApps(int category_id) {
		Cursor allApps = getApps(category_id);
		ArrayList<String> apps = new ArrayList<String>();
		while (allApps.moveToNext()) {

			String currentPackage = allApps.getString(allApps
					.getColumnIndex(APPS_PackageName));
			apps.add(currentPackage);
			Log.d(tag, "Found listed app: " + currentPackage);
		}
		allApps.close();

		Log.d(tag, "apps size is: " + Integer.toString(apps.size()));

		return apps;

	}

	/**
	 * Rows come in position order, matching the order the position methods keep.
	 */
	Cursor getCategories() {
		db = dbHelper.getReadableDatabase();
		Cursor allCategories = db.query(CAT_TABLE, null, null, null, null, null,
				CAT_POSITION);
		return allCategories;
	}

	Cursor getCategoriesOnUpdate(SQLiteDatabase db) {
		Cursor allCategories = db.query(CAT_TABLE, null, null, null, null, null,
				CAT_POSITION);
		return allCategories;
	}

	/**
	 * Uses whatever connection the db field holds at the time, as getUsage does, and adds one to
	 * the stored count via a read then a write.
	 */
	void increaseUsage(int app_id) {
		ContentValues values = new ContentValues();
		int currentLaunches = getUsage(app_id);

		values.put(APPS_Usage, currentLaunches + 1);
		db.update(APPS_TABLE, values, APPS_ID + "=" + app_id, null);
		Log.d(tag, "App usage + 1");
	}

	int getUsage(int app_id) {
		String launches_sql = "SELECT " + APPS_Usage + " FROM " + APPS_TABLE
				+ " WHERE " + APPS_ID + "=" + app_id;
		Log.d(tag, launches_sql);
		Cursor launchesCursor = db.rawQuery(launches_sql, null);
		launchesCursor.moveToFirst();
		int launches = launchesCursor.getInt(launchesCursor
				.getColumnIndex(APPS_Usage));
		launchesCursor.close();
		return launches;
	}

	/**
	 * SQLiteOpenHelper calls onCreate on a fresh file and onUpgrade when the stored version is
	 * below DB_VERSION.
	 */
	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String appsSql = "create table " + APPS_TABLE + "(" + APPS_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + APPS_Name
					+ " text," + APPS_PackageName + " text," + APPS_Category
					+ " integer," + APPS_Usage + " integer);";
			Log.d(tag, appsSql);
			db.execSQL(appsSql);

			String catSql = "create table " + CAT_TABLE + "(" + CAT_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + CAT_NAME
					+ " text," + CAT_IMAGE + " text," + CAT_POSITION
					+ " integer);";
			Log.d(tag, catSql);
			db.execSQL(catSql);

			// Seeds one category so the drawer is not empty; as the table is empty it gets
			// position 0.
			insertCategory("My First Category", db);

		}

		/**
		 * Every category's position drops by one, whatever the old version was; positions 1, 2, 3
		 * become 0, 1, 2. No table structure changes.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// get all categories...
			Log.d(tag, "UPDATING DB!");
			Cursor cursor = getCategoriesOnUpdate(db);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor
						.getColumnIndex(CAT_ID));
				String position = cursor.getString(cursor
						.getColumnIndex(CAT_POSITION));
				int categoryId = Integer.valueOf(id);
				int newPosition = Integer.valueOf(position) - 1;
				Log.d(tag,
						"Updating position of:" + id + " to:"
								+ Integer.toString(newPosition));
				updatePositionOnUpdate(db, categoryId, newPosition);
			}
			cursor.close();

		}

	}

}

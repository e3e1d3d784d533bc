/*
 * Binds category rows from the cursor to inflated drawer_category_row views, showing each name in
 * Roboto Medium. The typeface is loaded from assets once in the constructor and reused for every
 * row.
 */
package com.miteren.beautifuldrawer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CategoriesAdapter extends CursorAdapter {

	LayoutInflater inflater;
	View view;
	ApplicationsDB db;
	Context context;
	Typeface tf;

	public CategoriesAdapter(Context context, ApplicationsDB db, Cursor c) {
		super(context, c, 0);
		this.context = context;
		inflater = LayoutInflater.from(context);

		this.db = db;
		tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Medium.ttf");

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The column is looked up by the database wrapper's CAT_NAME, so the cursor must come from
		// the Categories table.
		String categoryName = cursor.getString(cursor
				.getColumnIndex(db.CAT_NAME));

		TextView name = (TextView) view.findViewById(R.id.drawerItem);
		name.setText(categoryName);
		name.setTypeface(tf);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflates without a parent, and the view field is overwritten with each new row.
		view = inflater.inflate(R.layout.drawer_category_row, null);
		return view;
	}

}

/*
 * Lists the drawer's fixed text actions, one row per string, each drawn in Roboto Medium from the
 * app's assets.
 */
package com.miteren.beautifuldrawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each fixed drawer action in Roboto Medium, like CategoriesAdapter does for categories.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

	LayoutInflater inflater;
	Typeface tf;

	public DrawerAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
		inflater = LayoutInflater.from(context);
		// The font is read from assets once per adapter rather than once per row.
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are reused when the ListView passes one back, so only the first use inflates; every
		// row still gets its text and font set again.
		if (view == null)
			view = inflater.inflate(R.layout.drawer_list_row, null);

		TextView item = (TextView) view.findViewById(R.id.drawerItem);
		item.setText(getItem(position));
		item.setTypeface(tf);
		return view;
	}

}

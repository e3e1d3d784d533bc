/*
 * Fills category rows from a database cursor that holds each app's name and package name. The
 * constructor reads the preferences for icon visibility and font once, while the font size is read
 * again on every bind. CursorAdapter calls newView only when it has no view to reuse, and calls
 * bindView every time to fill a row. With icons on, each bind first shows a placeholder square and
 * an empty label, then loads the icon off the main thread and sets the icon and the name together
 * when the load finishes.
 */
package com.miteren.beautifuldrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class ApplicationsAdapter extends CursorAdapter {

    Context context;
    Cursor cursor;
    ApplicationsDB appsDB;
    LayoutInflater layoutInflater;
    SharedPreferences preferences;
    PackageManager packageManager;
    Drawable packageIcon;
    Typeface tf;
    /**
     * Read once in the constructor, so a changed preference takes effect only in a new adapter.
     */
    boolean showIcons;
    View view;
    /**
     * Copied from the application's static value when the adapter is created.
     */
    int TEXT_COLOR = BeautifulDrawerApp.TEXT_COLOR;

    public ApplicationsAdapter(Context context, Cursor c,
                               ApplicationsDB db, SharedPreferences preferences) {
        //calling CursorAdapter constructor
        super(context, c, 0);
        this.context = context;
        this.cursor = c;
        this.appsDB = db;
        this.layoutInflater = LayoutInflater.from(this.context);
        this.preferences = preferences;
        showIcons = this.preferences.getBoolean("showIcons", true);
        String fontType = preferences.getString("appfonttype", "1");
        // Needs the context field, which is assigned above.
        setApplicationFont(fontType);
        this.packageManager = context.getPackageManager();
    }



    @SuppressWarnings("deprecation")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String appNameStr = cursor.getString(cursor.getColumnIndex(appsDB.APPS_Name));
        TextView appName = (TextView) view.findViewById(R.id.packageName);
        String appIntentStr = cursor.getString(cursor.getColumnIndex(appsDB.APPS_PackageName));
        ImageView icon = (ImageView) view.findViewById(R.id.packageIcon);

        // On the icon path the name is set only when the icon arrives, so the label and the icon
        // appear together.
        if(showIcons){
            IconAsync iconAsync = new IconAsync();
            iconAsync.setImageView(icon, appName, appNameStr);
            iconAsync.execute(appIntentStr);
        } else {
            // GONE also frees the icon's space in the layout, so the label fills the row.
            icon.setVisibility(View.GONE);
            appName.setText(appNameStr);
        }

        appName.setTypeface(tf);
        // The size is stored as a string and parsed on every bind, with "30" as the default; a
        // non-numeric value makes Integer.valueOf throw.
        appName.setTextSize(Integer.valueOf(preferences.getString("fontSize", "30")));
        appName.setTextColor(TEXT_COLOR);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        view = layoutInflater.inflate(R.layout.app_list_row_category, null);
        return view;
    }

    // Async task for handling the icon drawable
    private class IconAsync extends AsyncTask<String, Void, Drawable> {

        ImageView icon;
        TextView text;
        String appName;
        /**
         * Must be called before execute: it shows the placeholder and clears the text, so a reused
         * row doesn't keep showing the previous app while the new icon loads.
         */
        public void setImageView ( ImageView imageView, TextView textView, String app_name) {
            this.icon = imageView;
            this.icon.setImageResource(R.drawable.whitesquare);
            this.text = textView;
            this.text.setText("");
            this.appName = app_name;
        }

        @Override
        protected Drawable doInBackground(String... params) {

            try {
                // params[0] is the package name passed to execute in bindView.
                packageIcon = packageManager.getApplicationIcon(params[0]);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return packageIcon;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            AnimationUtils.loadAnimation(context, R.anim.fade_in);
            // Runs on the main thread, so it can update the views directly.
            this.icon.setImageDrawable(result);
            this.text.setText(appName);
            super.onPostExecute(result);
        }
    }

    private void setApplicationFont(String fontType){
        // "1" selects Roboto, "2" Fira Sans and "3" Lato; any other value leaves tf as it was,
        // which is null when called from the constructor.
        if (fontType.equals("1"))
            this.tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        else if (fontType.equals("2"))
            this.tf = Typeface.createFromAsset(context.getAssets(), "fonts/FiraSansOT-Light.otf");
        else if (fontType.equals("3"))
            this.tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
    }

}

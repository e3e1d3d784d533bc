/*
 * Shows the categories stored in ApplicationsDB as a drag-sortable list inside a plain Dialog
 * built by onCreateDialog. Dragging a row writes each move to the database, and dropping
 * re-queries the list. refreshCategoriesList is the one path that replaces the cursor and adapter;
 * the dialog and its adapter share that cursor, which is closed on each refresh and on dismiss. In
 * edit mode the dialog also adds, renames and deletes categories, and on dismissal it notifies the
 * host activity; otherwise the add controls are hidden and the title changes.
 */
package com.miteren.beautifuldrawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Dialog listing categories in a drag-sortable list. Call setEditCategoryMode and
 * setApplicationDetails before showing it, because onCreateDialog reads the mode only once.
 */
public class CategoriesDialog extends DialogFragment {
	
	Button closeBtn; 
	ApplicationsDB appsDB;
	Cursor categoriesCursor;
	DragSortListView categoriesList;
	Context context;
	LayoutInflater inflater;
	boolean editCategoryMode;
	EditText newCategoryEditText;
	String appName;
	String packageName;
	String tag = "CategoriesDialog";
	ImageView dragSurface;
	
	
	
	/**
	 * Implemented by the host activity. onDismiss casts the activity to this type in edit mode, so
	 * a host that does not implement it throws ClassCastException there.
	 */
	public interface OnDialogDismissListener{
	        public void onDialogDismiss();
	    }
	    

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		context = getActivity();
		inflater = LayoutInflater.from(this.context);
		final View view = inflater.inflate(R.layout.categories_dialog, null);
		appsDB = ((BeautifulDrawerApp)getActivity().getApplication()).db;
		
		categoriesList = (DragSortListView) view.findViewById(R.id.categoriesListView);
		categoriesList.setDragSortListener(new DragSortListView.DragSortListener() {
			
			// id of the category being dragged, 0 when no drag is in progress
			int id = 0;
			
			@Override
			public void remove(int which) {
			}
			
			@Override
			public void drag(int from, int to) {
				// The id is looked up once, from the row's position before the first move, and
				// later drag calls reuse it while from and to advance. For example, dragging the
				// row at 0 down two places gives drag(0,1) and then drag(1,2), and both move the
				// same category.
				if (id == 0)
					id = appsDB.getCategoryFromPosition(from);
				Log.d(tag, "ID:"+Integer.toString(id));
				// Each drag callback writes the move to the database straight away, not only on
				// drop.
				appsDB.moveCategory(id, from, to);				
			}
			
			@Override
			public void drop(int from, int to) {
				// Only a drop that followed a drag resets the cached id and re-queries, so the
				// adapter then shows the order the database holds.
				if (id != 0){
					id = 0;
					refreshCategoriesList();
				}
			}
		});
		DragSortController sortController = new DragSortController(categoriesList);
		// Drags start only from the row view with id dragSurface; the controller receives the
		// list's touches as its touch listener.
		sortController.setDragHandleId(R.id.dragSurface);
		categoriesList.setOnTouchListener(sortController);
		closeBtn = (Button) view.findViewById(R.id.btnClose);
		closeBtn.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View v)
			    {
			    	
			    	dismiss();
			    } 			   			    
			});	

		// On the first call there is no cursor yet to close; the call needs appsDB and
		// categoriesList assigned above.
		refreshCategoriesList();
		
		newCategoryEditText = (EditText) view.findViewById(R.id.newCategoryEditText);
		Button btnNewCategory = (Button) view.findViewById(R.id.btnNewCategory);
		
		// In edit mode only the add button gets a listener; otherwise the field and the button are
		// removed from the layout.
		if (editCategoryMode == true)
		btnNewCategory.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	// Empty input only shows a toast. A non-empty name is inserted, the field is
		    	// cleared and the list is re-queried so the new row appears.
		    	if (newCategoryEditText.getText().length() > 0){
		    		appsDB.insertCategory(newCategoryEditText.getText().toString());
		    		newCategoryEditText.setText(null);
		    		refreshCategoriesList();
		    		Toast.makeText(getActivity(), "New category added.", Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    		Toast.makeText(getActivity(), "New category is NULL :(", Toast.LENGTH_SHORT).show();
		    } 			   			    
		});	
		else{
			newCategoryEditText.setVisibility(View.GONE);
			btnNewCategory.setVisibility(View.GONE);
		}
		
		Dialog dialog = new Dialog(context);
		dialog.setContentView(view);
		dialog.setTitle("Edit Categories");
	    return dialog;
	    }

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreateView runs after onCreateDialog has built the dialog, so outside edit mode this
		// title replaces the one set there.
		if (editCategoryMode == false)
			getDialog().setTitle("Add application to...");
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}



	/**
	 * Closes the previous cursor before replacing it and binds a fresh adapter over the new one,
	 * so the list never reads a closed cursor.
	 */
	void refreshCategoriesList(){
		if (categoriesCursor != null) categoriesCursor.close();
		categoriesCursor = appsDB.getCategories();			
		CategoriesAdapter adapter = new CategoriesAdapter(context, categoriesCursor);
		categoriesList.setAdapter(adapter);
	}
	
	void setEditCategoryMode(boolean value){
		editCategoryMode = value;
	}
	
	void setApplicationDetails(String app_name, String package_name){
		appName = app_name;
		packageName = package_name;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (editCategoryMode == true){
			OnDialogDismissListener activity = (OnDialogDismissListener) getActivity();
			activity.onDialogDismiss();
		}
		// The cursor is closed whether or not the host was notified.
		categoriesCursor.close();
	super.onDismiss(dialog);
	}
	

	
	/**
	 * Binds each category row: the name in a font loaded from assets and, in edit mode, the edit
	 * and delete buttons.
	 */
	class CategoriesAdapter extends CursorAdapter{
		
		LayoutInflater adapterInflater;
		
		public CategoriesAdapter(Context context, Cursor c) {
			super(context, c, 0);
			adapterInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {	
			
			// The id and name are copied to finals so the row's listeners act on this category
			// even after the cursor moves on to other rows.
			final int categoryId = cursor.getInt(cursor.getColumnIndex(appsDB.CAT_ID));			
			final TextView categoryName = (TextView) view.findViewById(R.id.categoryName);
			final String category = cursor.getString(cursor.getColumnIndex(appsDB.CAT_NAME));
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
			categoryName.setTypeface(tf);
			categoryName.setText(category);
			ImageButton editCategory = (ImageButton) view.findViewById(R.id.editCategory);
			ImageButton deleteCategory = (ImageButton) view.findViewById(R.id.deleteCategory);
			// The field holds the handle of the most recently bound row. The listener returns
			// false, so it does not consume touches on the handle.
			dragSurface = (ImageView) view.findViewById(R.id.dragSurface);
			dragSurface.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return false;
				}
			});
			
			// Outside edit mode the buttons get no listeners.
			if (editCategoryMode == true){
				
				deleteCategory.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View view) {
						
						AlertDialogManager alert = new AlertDialogManager();
						
						// Deletion asks for confirmation. OK deletes by the captured id and
						// re-queries the list, and Cancel only closes the alert.
						AlertDialog.Builder alertDialog = alert.createDialog(context, "Delete category", "Delete "+category+"?");
						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						        
						        Log.d(tag, Integer.toString(categoryId));
						        			appsDB.deleteCategory(categoryId);
						        refreshCategoriesList();
						        }
						});
						alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								}
							});

							AlertDialog alert1 = alertDialog.create();
							alert1.show();
					
					}
				});
			
				editCategory.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
												
						AlertDialogManager alertDialogManager = new AlertDialogManager();
						
						AlertDialog.Builder alertDialogBuilder = alertDialogManager.createDialog(context, "Edit category", null);
						
						// The input starts with the current name. OK stores whatever text it holds
						// under the captured id and re-queries the list.
						final EditText editInput = new EditText(context);
						editInput.setText(category);
						editInput.setLines(1);
						editInput.setOnKeyListener(new View.OnKeyListener() {
							
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								// swallow Enter so the input stays on one line
								if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
					                    return true;
					            }
								return false;
							}
						});
						alertDialogBuilder.setView(editInput);
						alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						appsDB.editCategory(categoryId, editInput.getText().toString());
						dialog.dismiss();
						refreshCategoriesList();
						
							}
						});
						alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							dialog.cancel();
							}
						});

						AlertDialog alert = alertDialogBuilder.create();
						alert.show();
					
					}
				});
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the row; bindView fills it for each cursor position.
			View view = adapterInflater.inflate(R.layout.categories_list_row, null);
			
			return view;
		}
		
	}

}

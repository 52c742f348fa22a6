/*
 * Shows the chosen cost item as the text of a dropdown-styled button, with a Clear button beside
 * it. Tapping the cost button opens a dialog with a category spinner and a cost item list, both
 * queried by surveyDefectCostID. Choosing a category reloads the list for that category, and
 * tapping an item passes its row id to setSelection, which shows the item name, marks the picker
 * non-empty and fires the listener. The category and item cursors live in fields and are
 * registered with the activity. Each one is unmanaged and closed before a fresh query replaces it.
 */
package com.brirelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.R;
import com.brirelia.adapter.IndexAdapter;
import com.brirelia.database.Database;

public class CustomCostPicker extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Key for every category and item query; it stays 0 until setSurveyDefectCostID is called, so
	 * set it before the dialog opens.
	 */
	private int surveyDefectCostID;
	private int selectedItemID;
	/**
	 * True until setSelection receives a positive id; Clear sets it back.
	 */
	private Boolean mCostIsEmpty;
	
	private Button mCostButton;
	private Button mClearButton;
	/**
	 * Kept across dialog openings so the previous cursor can be released before the next query.
	 */
	private Cursor mCategoryCursor;
	private Cursor mCostCursor;
	private ListView mListView;
	
	/**
	 * Default callback
	 */
	private OnItemSelectedListener callback;
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {

		callback = listener;
	}
	
	public CustomCostPicker(Context context) {
		super(context);
		
		createChildControls(context);
		
		selectedItemID = 0;
		mCostIsEmpty = true;
	}

	public CustomCostPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		createChildControls(context);
		
		selectedItemID = 0;
		mCostIsEmpty = true;
	}
	
	private void createChildControls(Context context){
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Cost button
		mCostButton = new Button(context);
		mCostButton.setSingleLine(true);
		mCostButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mCostButton.setEllipsize(null); // Disable ellipsis
		mCostButton.setTextAppearance(context, android.R.style.TextAppearance_Large);
		mCostButton.setBackgroundResource(android.R.drawable.btn_dropdown);
		mCostButton.setOnClickListener(this);
		// Zero width with weight 1 lets the cost button fill whatever the Clear button leaves.
		addView(mCostButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		// Clear button
		mClearButton = new Button(context);
		mClearButton.setText("Clear");
		mClearButton.setOnClickListener(this);
		addView(mClearButton,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}

	public void onClick(View view) {
		if (view == mCostButton){
			showCostDialog(); 
		} else if (view == mClearButton){
			// Clearing resets the id and text but does not notify the listener.
			selectedItemID = 0;
			mCostIsEmpty = true;
			
			mCostButton.setText("");
		}
	}
	
	private void showCostDialog(){
		
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Light); 
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Cost Item");
		dialog.setContentView(R.layout.cost_dialog);
		dialog.setCancelable(true);
		
		// Cost category spinner
		CustomSpinner category = (CustomSpinner) dialog.findViewById(R.id.category);
		// Release the cursor from the last opening so cursors do not pile up under activity
		// management.
		if (mCategoryCursor != null) {
			ApplicationLibrary.getInstance().getActivity().stopManagingCursor(mCategoryCursor);
			mCategoryCursor.close();
		}
		mCategoryCursor = Database.getInstance().surveyDefectCostCategory().getByCostID(surveyDefectCostID);
		ApplicationLibrary.getInstance().getActivity().startManagingCursor(mCategoryCursor);
		category.setSource(mCategoryCursor, "SurveyDefectCostCategoryDesc");
		category.setOnItemSelectedListener(new OnItemSelectedListener() {

			// The spinner's id is passed as the category key, and the list is rebound to that
			// category's items.
			public void OnItemSelect(View v, int id) {
				
				if (mCostCursor != null) {
					ApplicationLibrary.getInstance().getActivity().stopManagingCursor(mCostCursor);
					mCostCursor.close();
				}
				mCostCursor = Database.getInstance().surveyDefectCostItem().getCost(surveyDefectCostID, id);
				ApplicationLibrary.getInstance().getActivity().startManagingCursor(mCostCursor);
				
				// Create an array of the columns we want to bind
				String[] columns = new String[] {"CostItemDesc", "Cost"};			
				// Corresponding views that should display the column data
				int[] to = new int[] {R.id.item, R.id.cost};
				
				IndexAdapter adapter = new IndexAdapter(v.getContext(), R.layout.costitem_row, mCostCursor, columns, to, "CostItemDesc");
				
				mListView.setAdapter(adapter);
				
			}});
		
		// Cost item listview
		mListView = (ListView) dialog.findViewById(R.id.list);
		// Add listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The adapter row id is taken as the cost item id; the one-argument setSelection
				// passes fromDialog true, so the listener fires.
				setSelection((int)id);
				dialog.dismiss();
				
			}});
		
		if (mCostCursor != null) {
			ApplicationLibrary.getInstance().getActivity().stopManagingCursor(mCostCursor);
			mCostCursor.close();
		}
		// Category 0 fills the list before any category is chosen.
		mCostCursor = Database.getInstance().surveyDefectCostItem().getCost(surveyDefectCostID, 0);
		ApplicationLibrary.getInstance().getActivity().startManagingCursor(mCostCursor);
		
		if (mCostCursor != null){
			// Create an array of the columns we want to bind
			String[] columns = new String[] {"CostItemDesc", "Cost"};			
			// Corresponding views that should display the column data
			int[] to = new int[] {R.id.item, R.id.cost};
			
			IndexAdapter adapter = new IndexAdapter(getContext(), R.layout.costitem_row, mCostCursor, columns, to, "CostItemDesc");
			
			mListView.setAdapter(adapter);
		}
		
		dialog.show();
		// The icon goes on after show; the left-icon feature had to be requested before
		// setContentView.
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	public void setSurveyDefectCostID(int surveyDefectCostID){
		this.surveyDefectCostID = surveyDefectCostID;
	}
	
	public Boolean isNull(){
		return mCostIsEmpty;
	}
	
	public void setSelection(int id){
		setSelection(id, true);
	}
	
	/**
	 * Looks up and shows the item name. A positive id clears the empty flag, but 0 or less leaves
	 * the flag as it was. Passing fromDialog false restores a saved selection without firing the
	 * listener.
	 */
	public void setSelection(int id, boolean fromDialog){
		selectedItemID = id;
		String costName = Database.getInstance().surveyDefectCostItem().getCostItemName(selectedItemID);
		
		mCostButton.setText(costName);
		
		if (selectedItemID > 0) mCostIsEmpty = false;
		
		// Callback if from Dialog
		if (fromDialog){
			if (callback != null) callback.OnItemSelect(this, id);
		}
	}
	
	public int getSelectedItemId(){
		return selectedItemID;
	}


}

/*
 * Picks a risk grade from a probability by consequence matrix. A dropdown-styled button shows the
 * selected risk, and a Clear button resets it. Opening the dialog builds the grid from rows for
 * matrixTypeID: consequences become column headers, probabilities become row headers, and each
 * cell holds a coloured button for the risk at that pair. Tapping a cell looks up its grid row by
 * risk id to recover both ids, stores them through setSelection and closes the dialog.
 * setMatrixType must come first, since the grid and setSelection both query by it.
 */
package com.brirelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;

public class CustomRiskPicker extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Horizontal padding of the header cells, in pixels.
	 */
	private static final int GRIDPADDING = 4;
	
	private int matrixTypeID;
	/**
	 * 0 means nothing is selected; setSelection stores only positive ids.
	 */
	private int probabilityID = 0;
	private int consequenceID = 0;
	private Boolean mRiskIsEmpty;
	
	private Button mRiskButton;
	private Button mClearButton;
	
	public CustomRiskPicker(Context context) {
		super(context);
		
		createChildControls(context);
		mRiskIsEmpty = true;
		
		
	}

	public CustomRiskPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		createChildControls(context);
		
		mRiskIsEmpty = true;
		
	}
	
	private void createChildControls(Context context){
		
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Risk button
		mRiskButton = new Button(context);
		mRiskButton.setSingleLine(true);
		mRiskButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mRiskButton.setEllipsize(null); // Disable ellipsis
		mRiskButton.setTextAppearance(context, android.R.style.TextAppearance_Large);
		mRiskButton.setBackgroundResource(android.R.drawable.btn_dropdown);
		mRiskButton.setOnClickListener(this);
		addView(mRiskButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		// Clear button
		mClearButton = new Button(context);
		mClearButton.setText("Clear");
		mClearButton.setOnClickListener(this);
		addView(mClearButton,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		
	}
	
	public void onClick(View view) {
		if (view == mRiskButton){
			showRiskDialog(); 
		} else if (view == mClearButton){
			probabilityID = 0;
			consequenceID = 0;
			mRiskIsEmpty = true;
			
			mRiskButton.setText("");
		} 
		
	}
	
	/**
	 * Pick risk level from the dialog.
	 */
	private void showRiskDialog(){
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Light); 
		
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		dialog.setTitle("Risk Matrix");
		dialog.setContentView(R.layout.risk_dialog);
		dialog.setCancelable(true);
		
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content);
		LinearLayout rowHeader = (LinearLayout) dialog.findViewById(R.id.row_header);
		LinearLayout colHeader = (LinearLayout) dialog.findViewById(R.id.col_header);

		// Set the weight of the gridlayout
		content.setWeightSum(1);
		
		// Getting the options		
		Cursor rowCursor = Database.getInstance().matrixProbability().getByMatrixType(matrixTypeID);		
		Cursor colCursor = Database.getInstance().matrixConsequence().getByMatrixType(matrixTypeID);
		
		
		if (rowCursor != null && colCursor != null){
			
			int rowcnt = rowCursor.getCount();
			int colcnt = colCursor.getCount();
		
			// Shared by the row headers and the content rows. If a count is zero its loops stay
			// empty, so the 1/0 weight is never applied.
			LinearLayout.LayoutParams rowheader = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
			rowheader.weight = (float)1/rowcnt;
			
			LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
			cellLP.weight = (float)1/colcnt;
			
			for (colCursor.moveToFirst(); !colCursor.isAfterLast(); colCursor.moveToNext()){
				// Produces the column header.
				final TextView cell = new TextView(getContext());
				cell.setText(colCursor.getString(colCursor.getColumnIndex("ConsequenceDesc")));
				cell.setPadding(GRIDPADDING, 0, GRIDPADDING,0);
				cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setBackgroundResource(R.layout.border);
				
				colHeader.addView(cell, cellLP);
			}
			
			for (rowCursor.moveToFirst(); !rowCursor.isAfterLast(); rowCursor.moveToNext()){
				// Produces the row header.
				final TextView cell = new TextView(getContext());
				cell.setText(rowCursor.getString(rowCursor.getColumnIndex("ProbabilityDesc")));
				cell.setPadding(GRIDPADDING, 0, GRIDPADDING,0);
				cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				cell.setTypeface(null, Typeface.BOLD);
				cell.setBackgroundResource(R.layout.border);
				
				rowHeader.addView(cell, rowheader);
				
			}
			
			// The row cursor is walked again after the header pass, and the column cursor is
			// rewound for every row. The result is rowcnt by colcnt cells in the same order as the
			// headers.
			for (rowCursor.moveToFirst(); !rowCursor.isAfterLast(); rowCursor.moveToNext()){
				
				LinearLayout rowData = new LinearLayout(getContext());
				rowData.setOrientation(LinearLayout.HORIZONTAL);
				
				content.addView(rowData, rowheader);
				
				for (colCursor.moveToFirst(); !colCursor.isAfterLast(); colCursor.moveToNext()){					
					
					LinearLayout cell = new LinearLayout(getContext());
					cell.setBackgroundResource(R.layout.border);
					cell.setOrientation(LinearLayout.VERTICAL);
					cell.setPadding(2, 2, 2, 2);
					
					// These locals shadow the fields; the fields change only through setSelection.
					int probabilityID = rowCursor.getInt(rowCursor.getColumnIndex("_id"));
					int consequenceID = colCursor.getInt(colCursor.getColumnIndex("_id"));
					
					Cursor riskCursor = Database.getInstance().matrixGrid().getRisk(matrixTypeID, probabilityID, consequenceID);
					// Without a risk row the cell stays an empty bordered box, which keeps the
					// grid aligned.
					if (riskCursor != null){
						riskCursor.moveToFirst();
						
						final Button riskButton = new Button(getContext());
						riskButton.setText(riskCursor.getString(riskCursor.getColumnIndex("MatrixRiskDesc")));
						// Stored integer colours go through colorToHex before parseColor.
						riskButton.setBackgroundColor(Color.parseColor(MainLibrary.colorToHex(riskCursor.getInt(riskCursor.getColumnIndex("BackgroundColor")))));
						riskButton.setTextColor(Color.parseColor(MainLibrary.colorToHex(riskCursor.getInt(riskCursor.getColumnIndex("FontColor")))));
						// Only the risk row id is tagged; the click handler recovers the pair from
						// it.
						riskButton.setTag(riskCursor.getInt(riskCursor.getColumnIndex("_id")));
						riskButton.setOnClickListener(new OnClickListener(){

							public void onClick(View v) {
								
								// Get the probability and consequence id
								int risk_id = (Integer) v.getTag();
								
								Cursor cgrid = Database.getInstance().matrixGrid().getMatrixGrid(risk_id);
								
								int probabilityID = 0;
								int consequenceID = 0;
								
								if (cgrid != null){
									cgrid.moveToFirst();
									probabilityID = cgrid.getInt(cgrid.getColumnIndex("ProbabilityID"));
									consequenceID = cgrid.getInt(cgrid.getColumnIndex("ConsequencID"));
									
									cgrid.close();
								}
								
								// Assign the probability and consequence id
								if (probabilityID > 0 && consequenceID > 0){
									setSelection(probabilityID, consequenceID);
								}
								
								dialog.dismiss();
						}});

						cell.addView(riskButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						riskCursor.close();
					}
					
					rowData.addView(cell, cellLP);
				}
			}
			
			// The buttons do not need these cursors; each click queries anew.
			rowCursor.close();
			colCursor.close();
			
		}
	
		dialog.show();
		
		// The icon goes on after show; the left-icon feature had to be requested before
		// setContentView.
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
	/**
	 * Set the matrix type.
	 */
	public void setMatrixType(int type){
		this.matrixTypeID = type;
	}
	
	/**
	 * Set the selection of the probability and consequence.
	 */
	public void setSelection(int probabilityID, int consequenceID){
		// Non-positive ids are ignored and the previous selection is kept. The ids and the
		// non-empty flag are set even when getRisk returns null and the button text is left
		// unchanged.
		if (probabilityID > 0 && consequenceID > 0){
			this.probabilityID = probabilityID;
			this.consequenceID = consequenceID;
			
			Cursor c = Database.getInstance().matrixGrid().getRisk(matrixTypeID, probabilityID, consequenceID);
			if (c != null){
				c.moveToFirst();
				mRiskButton.setText(c.getString(c.getColumnIndex("MatrixRiskDesc")));
				c.close();
			}
			mRiskIsEmpty = false;
		}
	}
	
	/**
	 * Whether no risk grading is selected.
	 */
	public Boolean isNull(){
		return mRiskIsEmpty;
	}
	
	/**
	 * Returns 0 until a selection is made or after Clear.
	 */
	public int getProbabilityID() {
		return this.probabilityID;
	}
	
	public int getConsequenceID() {
		return this.consequenceID;
	}

}

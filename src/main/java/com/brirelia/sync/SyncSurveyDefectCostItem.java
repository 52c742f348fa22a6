/*
 * Downloads the survey defect cost item lookup list as XML and rebuilds LU_SurveyDefectCostItem
 * from it. The flow mirrors the cost category sync: downloadCostItem requests the document, clears
 * the table only after a successful request, reads an optional count for progress, and passes the
 * SurveyCostItems element to parseCostItem. parseCostItem binds up to five fields per
 * SurveyDefectCostItem element into one reused insert-or-replace statement inside a database
 * batch. Cancellation stops both loops between elements, and the method still reports true with a
 * cancelled message.
 */
package com.brirelia.sync;

import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Xml;

import com.brirelia.MainLibrary;
import com.brirelia.WebAPI;
import com.brirelia.database.Database;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncSurveyDefectCostItem extends SyncTask {
	
	public SyncSurveyDefectCostItem() {
		super("Sync survey defect cost item");
	}
	
	@Override
	public boolean execute(Handler handler) {
		
		return downloadCostItem(handler);
	}
	
	
	private boolean downloadCostItem(Handler handler) {

		XmlPullParser parser;
		
		this.sendMessage(handler, "Download cost item");
		
		try {

			WebAPI api = new WebAPI();
			
			try {

				// A failed request returns true and keeps the existing cost items untouched.
				if (!api.get("survey/costitem", "application/xml")) {
					return true;
				}
				
				// Clearing comes before parsing, so an error part-way through leaves only the rows
				// inserted so far.
				Database.getInstance().surveyDefectCostItem().clearAll();

				parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(api.getResponse(), null);
				parser.nextTag();
				
				int count = 0;
				
				while ((parser.next() != XmlPullParser.END_DOCUMENT) && (!this.isCancelled())) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					
					String name = parser.getName();
					
					if (name.equalsIgnoreCase("count")) {
						// A non-numeric count throws NumberFormatException and is reported by the
						// general catch below.
						count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
					} else if (name.equalsIgnoreCase("SurveyCostItems")) {
						parseCostItem(parser, count, handler);
					} else {
						MainLibrary.skip(parser);
					}
				}
				
				if (this.isCancelled()) {
					this.setMessage(handler, "Download cost item cancelled");
				} else {
					this.setMessage(handler, "Download cost item completed");
				}
			} finally {
				api.close();
			}
			
		} catch (IOException ex) {
			this.setErrorMessage(handler, String.format("Download cost item failed. %s", ex.getMessage()));
			return false;
		} catch (Exception ex) {
			this.setErrorMessage(handler, String.format("Download cost item failed. %s", ex.getMessage()));
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Must be called with the parser on the SurveyCostItems start tag; it returns after that
	 * element's end tag, because every child element is consumed completely.
	 */
	private void parseCostItem(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "SurveyCostItems");
		
		int currentRow = 0;
		
		// Sends the total from the count element first; each later call sends the number of rows
		// written so far.
		this.sendProgress(handler, 0, count);
		
		Database.getInstance().startBatch();

		// Parameter order is _id, SurveyDefectCostID, CostCategoryID, CostItemDesc, Cost, matching
		// bind indexes 1 to 5 below.
		String sql = String.format("Insert or replace into %s (%s, %s, %s, %s, %s) values(?,?,?,?,?)",
				"LU_SurveyDefectCostItem", "_id", "SurveyDefectCostID",
				"CostCategoryID", "CostItemDesc",
				"Cost");

		SQLiteStatement sqLiteStatement = Database.getInstance().compile(sql);
		try {

		while ((parser.next() != XmlPullParser.END_TAG) && (!this.isCancelled())) {
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equalsIgnoreCase("SurveyDefectCostItem")) {

				parser.require(XmlPullParser.START_TAG, null, "SurveyDefectCostItem");

				// Clearing bindings stops values from the previous item leaking into this one when
				// a child element is absent; absent fields are inserted as null.
				sqLiteStatement.clearBindings();
				
				while (parser.next() != XmlPullParser.END_TAG) {

					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					name = parser.getName();

					if (name.equalsIgnoreCase("SurveyDefectCostItemID")) {

						String value = MainLibrary.getElementData(parser, "SurveyDefectCostItemID", "");

						if (!"".equals(value)){
							// Empty IDs are left unbound (null); non-numeric ones throw and abort
							// the download.
							sqLiteStatement.bindLong(1, Long.valueOf(value));
						}

					} else if (name.equalsIgnoreCase("SurveyDefectCostID")) {

						String value = MainLibrary.getElementData(parser, "SurveyDefectCostID", "");

						if (!"".equals(value)){
							sqLiteStatement.bindLong(2, Long.valueOf(value));
						}

					} else if (name.equalsIgnoreCase("CostCategoryID")) {

						String value = MainLibrary.getElementData(parser, "CostCategoryID", "");

						if (!"".equals(value)){
							sqLiteStatement.bindLong(3, Long.valueOf(value));
						}

					} else if (name.equalsIgnoreCase("CostItemDesc")) {

						sqLiteStatement.bindString(4, MainLibrary.getElementData(parser, "CostItemDesc", ""));

					} else if (name.equalsIgnoreCase("Cost")) {

						// Cost is parsed with Double.valueOf using "0" as the fallback passed to
						// getElementData, so text such as "12.50" binds 12.5 and non-numeric text
						// throws.
						sqLiteStatement.bindDouble(5, Double.valueOf(MainLibrary.getElementData(parser, "Cost", "0")));

					} else {
						MainLibrary.skip(parser);
					}
				}

				// Executes once per item after its children are read; a repeated _id replaces the
				// earlier row.
				sqLiteStatement.execute();

				currentRow++;

				// Progress rises by one per item, e.g. the fourth item sends (1, 4).
				this.sendProgress(handler, 1, currentRow);
			} else {
				MainLibrary.skip(parser);
			}
		}

		} finally {
			// Closing the statement and ending the batch happen even when parsing throws or the
			// run is cancelled.
			sqLiteStatement.close();
			Database.getInstance().endBatch();
		}
	}
}

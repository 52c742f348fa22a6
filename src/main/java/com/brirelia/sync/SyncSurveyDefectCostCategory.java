/*
 * Downloads the survey defect cost category lookup list as XML from the web API and rebuilds the
 * local LU_SurveyDefectCostCategory table from it. execute hands off to downloadCostCategory,
 * which fetches the document, clears the old rows, then walks the top-level elements: it keeps the
 * count value for progress and passes the SurveyCostCategories element to parseCostCategory.
 * parseCostCategory writes one row per SurveyDefectCostCategory child through a single compiled
 * statement inside a database batch. Both loops check for cancellation, so a cancelled run leaves
 * the table only partly refilled.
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

public class SyncSurveyDefectCostCategory extends SyncTask {
	
	public SyncSurveyDefectCostCategory() {
		super("Sync survey defect cost category");
	}
	
	@Override
	public boolean execute(Handler handler) {
		
		return downloadCostCategory(handler);
	}
	
	
	private boolean downloadCostCategory(Handler handler) {

		XmlPullParser parser;
		
		this.sendMessage(handler, "Download cost category");
		
		try {

			WebAPI api = new WebAPI();
			
			try {

				// When the request fails, it returns true before anything is cleared, so the
				// previous categories stay and no completion message is set.
				if (!api.get("survey/costcategory", "application/xml")) {
					return true;
				}

				// Rows are removed before parsing starts, so a parse error or cancellation later
				// leaves the table empty or partly filled.
				Database.getInstance().surveyDefectCostCategory().clearAll();

				parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(api.getResponse(), null);
				// nextTag moves onto the root start tag, so the loop below sees the root's
				// children; the root's own end tag is ignored as a non-start event.
				parser.nextTag();
				
				int count = 0;
				
				// The count element must come before SurveyCostCategories for its value to reach
				// the progress total; otherwise the total sent is 0.
				while ((parser.next() != XmlPullParser.END_DOCUMENT) && (!this.isCancelled())) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					
					String name = parser.getName();
					
					if (name.equalsIgnoreCase("count")) {
						count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
					} else if (name.equalsIgnoreCase("SurveyCostCategories")) {
						parseCostCategory(parser, count, handler);
					} else {
						MainLibrary.skip(parser);
					}
				}
				
				if (this.isCancelled()) {
					this.setMessage(handler, "Download cost category cancelled");
				} else {
					this.setMessage(handler, "Download cost category completed");
				}
			} finally {
				api.close();
			}
			
		} catch (IOException ex) {
			this.setErrorMessage(handler, String.format("Download cost category failed. %s", ex.getMessage()));
			return false;
		} catch (Exception ex) {
			this.setErrorMessage(handler, String.format("Download cost category failed. %s", ex.getMessage()));
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Expects the parser on the SurveyCostCategories start tag. The outer loop stops at the first
	 * END_TAG, which is the container's own end tag, because each child is fully consumed by the
	 * inner loop or by skip.
	 */
	private void parseCostCategory(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "SurveyCostCategories");
		
		int currentRow = 0;
		
		// The first progress call carries the expected total and later calls carry the running row
		// number, e.g. (1, 3) after the third category.
		this.sendProgress(handler, 0, count);
		
		Database.getInstance().startBatch();

		// Insert or replace means a repeated _id overwrites the earlier row instead of failing the
		// batch.
		String sql = String.format("Insert or replace into %s (%s, %s) values(?,?)",
				"LU_SurveyDefectCostCategory", "_id", "SurveyDefectCostCategoryDesc");

		SQLiteStatement sqLiteStatement = Database.getInstance().compile(sql);
		try {
		
		while ((parser.next() != XmlPullParser.END_TAG) && (!this.isCancelled())) {
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equalsIgnoreCase("SurveyDefectCostCategory")) {

				parser.require(XmlPullParser.START_TAG, null, "SurveyDefectCostCategory");

				// Resets both parameters to null so a field missing from this element does not
				// keep the previous category's value.
				sqLiteStatement.clearBindings();
				
				while(parser.next() != XmlPullParser.END_TAG) {

					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					name = parser.getName();

					if (name.equalsIgnoreCase("SurveyDefectCostCategoryID")) {

						String value = MainLibrary.getElementData(parser, "SurveyDefectCostCategoryID", "");

						if (!"".equals(value)){
							// Long.valueOf throws on a non-numeric ID, which ends the whole
							// download through the general catch.
							sqLiteStatement.bindLong(1, Long.valueOf(value));
						}

					} else if (name.equalsIgnoreCase("SurveyDefectCostCategoryDesc")) {

						sqLiteStatement.bindString(2, MainLibrary.getElementData(parser, "SurveyDefectCostCategoryDesc", ""));

					} else {
						MainLibrary.skip(parser);
					}
				}

				// Runs once per category element after all its children are read, even when
				// neither field was present.
				sqLiteStatement.execute();

				currentRow++;

				this.sendProgress(handler, 1, currentRow);

			} else {
				MainLibrary.skip(parser);
			}
		}

		} finally {
			// The statement is closed and the batch ended even after an exception or cancellation,
			// with the statement closed first.
			sqLiteStatement.close();
			Database.getInstance().endBatch();
		}
	}
}

/*
 * Loads assets and their attribute values from an Asset.xml file in external storage into the
 * local database, replacing the rows already there. execute streams the file through a pull parser
 * and passes each assets or attributes element to its reader. Each reader clears the matching
 * table, opens a batch, compiles one insert statement and reuses it for every child record. The
 * record readers bind one parameter per known child element, send unknown elements to skip, and
 * read each leaf's text with getElementData. Progress goes to the handler, and any exception ends
 * the import with false.
 */
package com.brirelia.sync;

import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.database.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImportAsset extends SyncTask {	
	/**
	 * Counts the assets inserted by this instance and feeds the progress messages; nothing in the
	 * class resets it.
	 */
	private int assetCount = 0; 
	public ImportAsset() {
		super("Import asset");
	}
	@Override
	public boolean execute(Handler msgHandler) {
		// The file must already exist; a missing file is reported through setErrorMessage, and the
		// database is left untouched.
		File file=new File(ApplicationLibrary.getInstance().getExternalStorage(),"Asset.xml");
		if (file.exists()==false){
			setErrorMessage(msgHandler,"Import asset failed. Asset.xml file does not exists.");
			return false;
		}
		try{			
			InputStream stream=new FileInputStream(file);
			try{
				XmlPullParser parser=Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stream,null);
				// Moves to the root element; the loop then walks every start tag in the document,
				// so assets and attributes are found at any depth and matched without regard to
				// case.
				parser.nextTag();
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
		            if (name != null) {
		            	if (name.equalsIgnoreCase("assets")){
		            		this.readAssets(parser, msgHandler);
		            	}
		            	else if (name.equalsIgnoreCase("attributes")){
		            		this.readAttributes(parser);	            		
		            	}
		            }					
				}
				setMessage(msgHandler,"Import asset completed");
			}finally{
				// Closed on both paths, including when a reader throws.
				stream.close();
			}
			return true;
		}catch(Exception e){
			// Any failure, such as non-numeric text, is only logged here and becomes false, with
			// no handler message.
			Log.w("DEBUG",e.toString());
		} 
		return false;
	}
	
	
	private void readAssets(XmlPullParser parser,Handler msgHandler) throws XmlPullParserException, IOException {
		Log.w("DEBUG", String.format("%d", parser.getLineNumber()));
	    // The total attribute must be present and numeric; otherwise parseInt throws and the
	    // import fails before any rows are cleared.
	    parser.require(XmlPullParser.START_TAG, null, "assets");
	    int total = Integer.parseInt(parser.getAttributeValue(null, "total"));
        // Progress starts with 0 and the total; each inserted asset later sends 1 with a running
        // count.
        this.sendProgress(msgHandler,0, total);
        // Existing asset rows are cleared first, so the file replaces the table instead of merging
        // into it.
        Database.getInstance().asset().clearAll();
        Database.getInstance().startBatch();
        String sql= "Insert into Asset (AssetID, AssetNo, AssetName, Quantity, AssetSystemID, AssetTypeID, AssetConidtionID, SiteID, SiteBuildingID, SiteBuildingLevelID, SiteBuildingLevelRoomID, Location, Barcode, RegistrationNo, Rating, SerialNumber, ModelNumber, AssetSize, InstallationDate, ExpectedLifeYears, ReplacementPrice, ObsoleteDate, Scheduled) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stmt=Database.getInstance().compile(sql);
        try{
	        // readAsset or skip consumes each child completely, so the next END_TAG seen here is
	        // the one that closes assets.
	        while (parser.next()!=XmlPullParser.END_TAG){
	        	if (parser.getEventType()!=XmlPullParser.START_TAG){
	        		continue;
	        	}
	        	String name = parser.getName();
	        	if (name.equals("asset")) {
	        		this.readAsset(stmt,parser,msgHandler);
	        	}
	        	else {
	        		this.skip(parser);
	        	}
	        }
        }finally{
        	// Ends the batch even when parsing or binding throws.
        	Database.getInstance().endBatch();
        }
}

  
	private void readAsset(SQLiteStatement stmt,XmlPullParser parser,Handler msgHandler) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "asset");
		// Clearing the bindings sets every parameter to NULL, so a column whose element is absent
		// from this asset is stored as NULL and never keeps the previous asset's value.
		stmt.clearBindings();
        while (parser.next()!=XmlPullParser.END_TAG) {
	        if (parser.getEventType()!=XmlPullParser.START_TAG){
	        	continue;
	        }
	        String name = parser.getName();
	        if (name.equalsIgnoreCase("assetid")) {
	        	// A missing or empty assetid binds 0; non-numeric text makes Long.valueOf throw
	        	// and aborts the whole import.
	        	stmt.bindLong(1,Long.valueOf(this.getElementData(parser,"assetid","0")));
	        }
	        else if (name.equalsIgnoreCase("assetno")){
	           	String value=this.getElementData(parser,"assetno","");
	        	// An empty element leaves its parameter unbound, so the column is NULL; the
	        	// optional fields below follow the same rule.
	        	if (value!="") stmt.bindString(2, value);
	        }
	        else if (name.equalsIgnoreCase("assetname")){
	           	// assetname has no empty check, so an empty element binds an empty string instead
	           	// of NULL.
	           	stmt.bindString(3,this.getElementData(parser, "assetname",""));
	        }
	        else if (name.equalsIgnoreCase("quantity")){
	           	String value=this.getElementData(parser,"quantity","");
	        	if (value!="") stmt.bindLong(4,Long.valueOf(value));
	        }      
	        else if (name.equalsIgnoreCase("assetsystemid")){
	        	String value=this.getElementData(parser,"assetsystemid","");
	        	if (value!="") stmt.bindLong(5,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("assettypeid")){
	        	String value=this.getElementData(parser,"assettypeid","");
	        	if (value!="") stmt.bindLong(6,Long.valueOf(value));
	        } 
	        else if (name.equalsIgnoreCase("assetconditionid")){
	        	String value=this.getElementData(parser,"assetconditionid","");
	        	if (value!="") stmt.bindLong(7,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("siteid")){
	        	String value=this.getElementData(parser,"siteid","");
	        	if (value!="") stmt.bindLong(8,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("sitebuildingid")){
	        	String value=this.getElementData(parser,"sitebuildingid","");
	        	if (value!="") stmt.bindLong(9,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("sitebuildinglevelid")){
	        	String value=this.getElementData(parser,"sitebuildinglevelid","");
	        	if (value!="") stmt.bindLong(10,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("sitebuildinglevelroomid")){
	        	String value=this.getElementData(parser,"sitebuildinglevelroomid","");
	        	if (value!="") stmt.bindLong(11,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("location")){
	        	String value=this.getElementData(parser,"location","");
	        	if (value!="") stmt.bindString(12,value);
	        }
	        else if (name.equalsIgnoreCase("barcode")){
	        	String value=this.getElementData(parser,"barcode","");
	        	if (value!="") stmt.bindString(13,value);
	        }
	        else if (name.equalsIgnoreCase("registrationno")){
	        	String value=this.getElementData(parser,"registrationno","");
	        	if (value!="") stmt.bindString(14,value);
	        }
	        else if (name.equalsIgnoreCase("rating")){
	        	String value=this.getElementData(parser,"rating","");
	        	if (value!="") stmt.bindString(15,value);
	        }
	        else if (name.equalsIgnoreCase("serialnumber")){
	        	String value=this.getElementData(parser,"serialnumber","");
	        	if (value!="") stmt.bindString(16,value);
	        }
	        else if (name.equalsIgnoreCase("modelnumber")){
	        	String value=this.getElementData(parser,"modelnumber","");
	        	if (value!="") stmt.bindString(17,value);
	        }
	        else if (name.equalsIgnoreCase("assetsize")){
	        	String value=this.getElementData(parser,"assetsize","");
	        	if (value!="") stmt.bindString(18,value);
	        }
	        else if (name.equalsIgnoreCase("installationdate")){
	        	String value=this.getElementData(parser,"installationdate","");
	        	// The two date fields pass through MainLibrary.convertSQLDate before binding; the
	        	// other text fields are stored as read.
	        	if (value!="") stmt.bindString(19,MainLibrary.convertSQLDate(value));
	        }
	        else if (name.equalsIgnoreCase("expectedlifeyears")){
	        	String value=this.getElementData(parser,"expectedlifeyears","");
	        	if (value!="") stmt.bindLong(20,Long.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("replacementprice")){
	        	String value=this.getElementData(parser,"replacementprice","");
	        	// replacementprice is the only field bound as a double, so text such as 1250.5 is
	        	// stored as a real value.
	        	if (value!="") stmt.bindDouble(21,Double.valueOf(value));
	        }
	        else if (name.equalsIgnoreCase("obsoletedate")){
	        	String value=this.getElementData(parser,"obsoletedate","");
	        	if (value!="") stmt.bindString(22,MainLibrary.convertSQLDate(value));
	        }
	        else if (name.equalsIgnoreCase("scheduled")){
	        	String value=this.getElementData(parser,"scheduled","");
	        	if (value!="") stmt.bindLong(23,Long.valueOf(value));
	        }
	        else
	        {
	        	// Unknown child elements and all their nested content are passed over, which keeps
	        	// this loop on the asset's own children.
	        	this.skip(parser);
	        }
        }
        // The row is inserted once the asset's END_TAG is reached, using whatever bindings were
        // collected.
        stmt.execute();        
        //Update progress bar
        this.sendProgress(msgHandler,1, assetCount);
        // The count is sent before it is incremented, so the first asset reports 0 and the third
        // reports 2.
        assetCount+=1;
	}
	
	
	private void readAttributes(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "attributes");
	    // Existing attribute rows are cleared before inserting, as in readAssets, but no total or
	    // progress is sent for attributes.
	    Database.getInstance().assetfield().clearAll();
	    Database.getInstance().startBatch();
	    String sql="Insert into AssetAssetTypeField (AssetID, AssetTypeFieldID, Value) values(?,?,?)";
	    SQLiteStatement stmt=Database.getInstance().compile(sql);
	    try{
	    while (parser.next()!=XmlPullParser.END_TAG){
	    	if (parser.getEventType()!=XmlPullParser.START_TAG){
	    		continue;
	    	}
		    String name = parser.getName();
		    if (name.equals("attribute")){
		    	this.readAttribute(stmt,parser);
		    }
		    else{
		    	this.skip(parser);
		    }
	    }
	    // As in readAssets, the batch end is in a finally block; an exception here still skips
	    // reconcileAssetID.
	    }finally{
	    Database.getInstance().endBatch();
	    }
	    // Runs only after the batch has ended, so it works over every attribute row just inserted.
	    Database.getInstance().assetfield().reconcileAssetID();
	}
	
	
	private void readAttribute(SQLiteStatement stmt,XmlPullParser parser) throws XmlPullParserException, IOException{
		parser.require(XmlPullParser.START_TAG, null, "attribute");
	    // Reset for each attribute so that a missing value element stores NULL instead of the
	    // previous attribute's value.
	    stmt.clearBindings();
	    while (parser.next()!=XmlPullParser.END_TAG){
	    	if (parser.getEventType()!=XmlPullParser.START_TAG){
        		continue;
        	}
	    	String name=parser.getName();
	    	if (name.equalsIgnoreCase("assetid")){
	    		// A missing assetid or assettypefieldid binds 0; assettypefieldid is parsed as an
	    		// int and widened for bindLong.
	    		stmt.bindLong(1,Long.valueOf(this.getElementData(parser,"assetid","0")));
	    	}
	    	else if (name.equalsIgnoreCase("assettypefieldid")){
	    		stmt.bindLong(2,Integer.parseInt(this.getElementData(parser,"assettypefieldid","0")));
	    	}
	    	else if (name.equalsIgnoreCase("value")){
	    		String value=this.getElementData(parser,"value","");
	    		if (value!="")stmt.bindString(3,value);
	    	}
	    	else{
	    		this.skip(parser);
	    	}
	    }
	    // Runs once per attribute element, after its END_TAG.
	    stmt.execute();
	}
	
 	
	private String getElementData(XmlPullParser parser,String elementName,String defaultValue) throws IOException, XmlPullParserException{
		String data="";
		parser.require(XmlPullParser.START_TAG, null, elementName);
        // For text content, getText reads it and nextTag moves to the closing tag; an empty
        // element such as <siteid/> goes straight to END_TAG and leaves data empty.
        if (parser.next()==XmlPullParser.TEXT){
        	data=parser.getText();
        	parser.nextTag();
        }
        // Checks that the parser rests on this element's END_TAG, which the callers' loops rely
        // on; an element that holds child elements instead of text throws here.
        parser.require(XmlPullParser.END_TAG, null, elementName);
        // For example, <siteid>12</siteid> returns 12, while <siteid/> returns defaultValue.
        if (data!=""){
        	return data;
        }
        else{
        	return defaultValue;
        }
	}
	
	
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // The depth count assumes the walk starts on a START_TAG, so any other position throws
	    // IllegalStateException.
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // depth counts open elements; for <a><b/></a> starting at a it goes 1, 2, 1, 0 and stops
	    // with the parser on a's END_TAG.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}	
}

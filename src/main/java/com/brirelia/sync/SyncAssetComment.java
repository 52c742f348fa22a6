/*
 * Syncs asset comments both ways with the web API. execute uploads local comments first and
 * downloads only when the upload returned true and canDownlad() allows it. The upload posts each
 * pending comment as JSON and writes the id the server assigns back to the local row. The download
 * fetches the full comment list as XML, clears the local table and inserts each comment again
 * through one batched statement, mapping the server's asset id to the local one.
 */
package com.brirelia.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.brirelia.MainLibrary;
import com.brirelia.WebAPI;
import com.brirelia.database.Database;

import java.io.IOException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncAssetComment extends SyncTask {

	public SyncAssetComment() {
		super("Sync asset comment");
	}

	@Override
	public boolean execute(Handler handler) {
		boolean result=this.uploadAssetComment(handler);
		//Stop the process if any error found
		if (result==true && this.canDownlad()==true){
			result=this.downloadAssetComment(handler);
		}
		return result;
	}

	
	public boolean uploadAssetComment(Handler handler){
		try{
			sendMessage(handler,"Upload asset comment");
			boolean result=true;
			WebAPI api=new WebAPI();
			try{
				Cursor cursor=Database.getInstance().assetComment().getUploadRecord();
				// A null cursor means nothing is uploaded, and the method returns true.
				if (cursor!=null){
					cursor.moveToFirst();
					// Stops at the first failure or on cancellation; a cancelled run with no
					// failure still returns true.
					while (!cursor.isAfterLast() && isCancelled()==false && result==true){
						// _id is the local comment key; AssetID is resolved through
						// asset().getAssetID, and a result of 0 stops the loop and returns false
						// without a handler message.
						int assetCommentID=cursor.getInt(cursor.getColumnIndex("_id"));
						int assetID=cursor.getInt(cursor.getColumnIndex("AssetID"));
						int assetPrimaryID=Database.getInstance().asset().getAssetID(assetID);
						if (assetPrimaryID==0){
							result=false;
						}
						else{
							// getJSONString supplies the object body without braces; they are
							// added around it before posting.
							String data="{"+Database.getInstance().assetComment().getJSONString(assetCommentID);
							if (api.post("asset/comment", data+"}")==true){
								String response=api.getJsonResponse();
								// A non-empty reply must be JSON that carries AssetCommentID,
								// which is written back to the local row; a reply without that key
								// throws and ends in the catch below.
								if (response!=""){
									JSONObject json=new JSONObject(response);
									int id=json.getInt("AssetCommentID");
									Database.getInstance().assetComment().updateAssetCommentID(assetCommentID, id);
								}
							}
							else{
								String errorMsg=api.getMessage();
								result=false;
								setErrorMessage(handler,String.format("Asset comment %d failed to upload. %s",assetCommentID,errorMsg));
							}
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
			finally{
				// Closes the API connection whether the loop ends normally or throws.
				api.close();
			}
			return result;
		}
		catch(Exception e){
			Log.w("DEBUG",String.valueOf(e.getMessage()));
		}
		return false;
	}
	
	
	
	public boolean downloadAssetComment(Handler handler){
		this.sendMessage(handler,"Download asset comment");
		try{
			WebAPI api=new WebAPI();
			try{
				// Requests asset/comment with 0 in place of an id and asks for an XML response.
				String url=String.format("asset/comment/%d",0);
				if (api.get(url,"application/xml")){
					// The local table is cleared only after the request succeeds, so the parsed
					// response replaces every stored comment.
					Database.getInstance().assetComment().clearAll();
					XmlPullParser parser=Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
					parser.setInput(api.getResponse(), null);
					parser.nextTag();
					int recordCount=0;
					while(parser.next()!=XmlPullParser.END_DOCUMENT && isCancelled()==false){
						if (parser.getEventType()!=XmlPullParser.START_TAG){
							continue;
						}
						String name=parser.getName();
						// Count must come before AssetComments to size the progress; if it comes
						// later, progress starts with a total of 0.
						if (name.equalsIgnoreCase("count")){
							recordCount=Integer.parseInt(MainLibrary.getElementData(parser,"Count","0"));
						}
						else if (name.equalsIgnoreCase("AssetComments")){
							this.parseAssetComments(parser,recordCount, handler);						
						}
						else{
							MainLibrary.skip(parser);
						}
					
					}
					// A cancelled download still returns true; only exceptions produce false.
					if (isCancelled()) 
						setMessage(handler,"Download asset comment cancelled");
					else
						setMessage(handler,"Download asset comment completed");
				}
			}
			finally{
				api.close();
			}
			return true;
		}
		catch(IOException e){
			Log.w("DEBUG",e.getMessage());
		}
		catch(Exception e){
			Log.w("DEBUG",e.getMessage());
		}
		return false;
	}
	
	 
	private void parseAssetComments(XmlPullParser parser,int recordCount,Handler handler) throws XmlPullParserException,IOException{
		parser.require(XmlPullParser.START_TAG,null,"AssetComments");
		int i=0;
		this.sendProgress(handler, 0, recordCount);
		Database.getInstance().startBatch();
		// Insert or replace lets an incoming comment overwrite a row that conflicts on a unique
		// key, so the insert does not fail.
		String sql="Insert or replace into AssetComment (AssetCommentID, AssetID, CompanyContactID, CommentDate, Comment, RecordVersion) values(?,?,?,?,?,?)";
		SQLiteStatement stmt=Database.getInstance().compile(sql);
		try{
		int assetPrimaryID=0;
		// Cancellation is checked between comments and leaves the parser inside AssetComments; the
		// caller's loop also stops on cancel.
		while (parser.next()!=XmlPullParser.END_TAG && isCancelled()==false){
			if (parser.getEventType()!=XmlPullParser.START_TAG){
				continue;
			}
			String name=parser.getName();
			if (name.equalsIgnoreCase("AssetComment")){
				parser.require(XmlPullParser.START_TAG,null,"AssetComment");
				stmt.clearBindings();
				while(parser.next()!=XmlPullParser.END_TAG){
					if (parser.getEventType()!=XmlPullParser.START_TAG){
						continue;
					}
					name=parser.getName();
					if (name.equalsIgnoreCase("AssetCommentID")){
						String value=MainLibrary.getElementData(parser, "AssetCommentID", "");
						if (value!="") stmt.bindLong(1,Long.valueOf(value));
					}
					else if (name.equalsIgnoreCase("AssetID")){
						String value=MainLibrary.getElementData(parser, "AssetID","");
						if (value!="") {
							// The server's AssetID is mapped to the local asset's primary id; a
							// result of 0 or less keeps the comment from being stored below.
							assetPrimaryID=Database.getInstance().asset().getPrimaryID(Long.valueOf(value));
							stmt.bindLong(2,assetPrimaryID);
						}
					}
					else if (name.equalsIgnoreCase("CompanyContactID")){
						String value=MainLibrary.getElementData(parser, "CompanyContactID", "");
						if (value!="") stmt.bindLong(3,Long.valueOf(value));
					}
					else if (name.equalsIgnoreCase("CommentDate")){
						stmt.bindString(4,MainLibrary.convertAPIDate(MainLibrary.getElementData(parser, "CommentDate", "")));
					}
					else if (name.equalsIgnoreCase("Comment")){
						stmt.bindString(5,MainLibrary.getElementData(parser, "Comment", ""));
					}
					else if (name.equalsIgnoreCase("RecordVersion")){
						String value=MainLibrary.getElementData(parser, "RecordVersion", "");
						if (value!="") stmt.bindLong(6,Long.valueOf(value));
					}
					else{
						MainLibrary.skip(parser);
					}
				}
				// Only comments linked to a known local asset are inserted, but every comment
				// still counts toward progress.
				if (assetPrimaryID>0){
					stmt.execute();
				}
				i+=1;
				// The count is incremented before it is sent, so the third comment reports 3.
				this.sendProgress(handler, 1, i);					
			}
			else{
				MainLibrary.skip(parser);
			}
		}
		}
		// In a finally block, so an exception still closes the statement and ends the batch.
		finally{
			stmt.close();
			Database.getInstance().endBatch();			
		}
	}	
}

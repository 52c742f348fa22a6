/*
 * Downloads unit-of-measure lookup entries newer than the locally stored record version and writes
 * each into the local table, reporting progress and a final status through the SyncTask helpers.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncUnitOfMeasure extends SyncTask {

	public SyncUnitOfMeasure() {
		super("Sync unit of measure");
	}
	
	@Override
	public boolean execute(Handler h){
		try{
			WebService service = new WebService();
			
			//Download unit of measure
			String jsonString = service.getLookup("unitofmeasure", Database.getInstance().unitOfMeasure().getRecordVersion());
			
			if (jsonString != ""){
				JSONArray jsonArray = new JSONArray(jsonString);
				
				sendProgress(h, 0, jsonArray.length());
				
				for (int index = 0; index < jsonArray.length(); index++){
					
					if(isCancelled()){
						break;
					}
					
					JSONObject arrayObject = jsonArray.getJSONObject(index);
					
					int unitOfMeasureID = arrayObject.getInt("UnitOfMeasureID");
					
					String unitOfMeasureDesc = arrayObject.getString("UnitOfMeasureDesc");
					
					int recordVersion = arrayObject.getInt("RecordVersion");
					
					// Each entry is passed to create with its ID, description and record version.
					Database.getInstance().unitOfMeasure().create(unitOfMeasureID, unitOfMeasureDesc, recordVersion);
					
					sendProgress(h, 1, index + 1);
				}
				
				// A cancelled run still returns true, and entries written before the cancel
				// remain.
				if(isCancelled()){
					this.setMessage(h, "Sync unit of measure cancelled");
				} else {
					this.setMessage(h, "Sync unit of measure completed");
				}
				
				return true;
			} else {
				this.setErrorMessage(h, "Sync unit of measure failed");
				
				return false;
			}
		}catch (Exception ex){
			// Malformed JSON, a missing key or an exception from the service lands here and is
			// sent as a log message, not an error, with false returned.
			this.setMessage(h, ex.getMessage());
			
			return false;
		}
	}

}

/*
 * Pulls asset condition lookup records from the web service and stores each one through
 * assetcondition().create. The locally stored record version is sent with the request. The reply
 * is read as a JSON array of objects that carry AssetConditionID, AssetConditionDesc and
 * RecordVersion.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAssetCondition extends SyncTask {

	public SyncAssetCondition() {
		super("Sync asset condition");
	}

	@Override
	public boolean execute(Handler msgHandler) {
		try {
			WebService webService= new WebService();
			String response=webService.getLookup("assetcondition",Database.getInstance().assetcondition().getRecordVersion());
			// An empty response is reported as a failure, and the method returns false.
			if (response!=""){
				JSONArray jsonArray=new JSONArray(response);
				this.sendProgress(msgHandler, 0, jsonArray.length());
				for (int i=0;i<jsonArray.length() && isCancelled()==false;i++){
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					Database.getInstance().assetcondition().create(jsonObject.getInt("AssetConditionID"),jsonObject.getString("AssetConditionDesc"),jsonObject.getInt("RecordVersion"));
					// Sends i+1, so after the first record the count is 1 out of the array length.
					this.sendProgress(msgHandler, 1, i+1);
				}
				if (isCancelled()) 
					setMessage(msgHandler,"Sync asset cancelled");
				else
					setMessage(msgHandler,"Sync asset condition completed");
				// A cancelled run still returns true, and the records already created are kept.
				return true;
			}
			else
			{
				this.setErrorMessage(msgHandler, "Sync asset condition failed");
			}
		} catch (Exception e) {
			// Exception text goes through setMessage, not setErrorMessage, and the method returns
			// false.
			this.setMessage(msgHandler, e.getMessage());
		}
		return false;
	}

}

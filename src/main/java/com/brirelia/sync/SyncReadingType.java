/*
 * Pulls reading-type lookup records from the web service as a JSON array and writes each one
 * locally with its ID, description and record version. The local record version is sent along with
 * the lookup name. Rows are added without clearing the table first.
 */
package com.brirelia.sync;

import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncReadingType extends SyncTask {

        public SyncReadingType() {
            super("Sync reading type");
        }

        @Override
        public boolean execute(Handler handler) {
            String jsonString;
            WebService ws;

            try {
                ws = new WebService();
                // The value from getRecordVersion goes with the request, so what comes back
                // depends on what is already stored locally.
                jsonString = ws.getLookup("readingtype", Database.getInstance().readingtype().getRecordVersion());
                if(jsonString != "") {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    // The array length is the progress total. An empty array sends 0, skips the
                    // loop and still reports completion.
                    sendProgress(handler, 0, jsonArray.length());
                    int i=0;
                    while (i < jsonArray.length() && !isCancelled()) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Database.getInstance().readingtype().create(
                                jsonObject.getInt("ReadingTypeID"),
                                jsonObject.getString("ReadingTypeDesc"),
                                jsonObject.getInt("RecordVersion"));

                        i++;
                        // i is incremented before it is reported, so the count covers rows already
                        // written. After the first object, for example, 1 is sent.
                        sendProgress(handler, 1, i);
                    }
                    // A cancel stops the loop early but still returns true. Rows written before
                    // the cancel are kept.
                    if (isCancelled()) {
                        setMessage(handler, "Sync reading type cancelled");
                    } else {
                        setMessage(handler, "Sync reading type completed");
                    }

                    return true;
                }
                else {
                    setErrorMessage(handler, "Sync reading type failed");
                    return false;
                }
            } catch (Exception e) {
                setErrorMessage(handler, e.getMessage());
                return false;
            }
        }
    }

/*
 * Uploads building photos one row at a time on behalf of a parent sync task, using that task's
 * cancel flag and its message and progress methods. Rows come from the building table's upload
 * cursor. A successful upload calls setUpload with 0 for that building. A failed one is reported
 * as an error and the loop moves on to the next row.
 */
package com.brirelia.sync;

import android.database.Cursor;
import android.os.Handler;

import com.brirelia.WebService;
import com.brirelia.database.Database;

public class SyncBuildingPhoto {
  private SyncTask mParent;

  public SyncBuildingPhoto(SyncTask parent) {
    this.mParent = parent;
  }

  public boolean uploadBuildingPhoto(Handler progressDialog) {
    Cursor bldgCursor = Database.getInstance().building().getUploadRecord();
    // A null cursor means there is nothing to upload, and that counts as success.
    if (bldgCursor == null)
      return true;

    WebService wsFm = new WebService();
    int bldgId;
    String filePath;
    boolean status = true;

    mParent.sendMessage(progressDialog, "Upload building photo");
    bldgCursor.moveToFirst();
    mParent.sendProgress(progressDialog, 0, bldgCursor.getCount());
    int index = 0;
    while (!bldgCursor.isAfterLast()) {
      if (mParent.isCancelled())
        break;

      bldgId = bldgCursor.getInt(bldgCursor.getColumnIndex("_id"));
      filePath = bldgCursor.getString(bldgCursor.getColumnIndex("PicturePath"));
      if (wsFm.uploadBuildingPhoto(bldgId, filePath)) {
        Database.getInstance().building().setUpload(bldgId, 0);
        mParent.setMessage(progressDialog, String.format("Photo for building %d uploaded successfully", bldgId));
      } else {
        mParent.setErrorMessage(progressDialog, String.format("Photo for building %d failed to upload", bldgId));
        // One failure makes the whole result false, but the remaining buildings are still tried.
        status = false;
      }

      mParent.sendProgress(progressDialog, 1, index + 1);
      index += 1;
      bldgCursor.moveToNext();
    }
    // A cancel also reaches this close, and the method then returns whatever status the rows
    // processed so far produced.
    bldgCursor.close();

    return status;
  }
}

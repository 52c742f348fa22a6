/*
 * Applies server-side deletions to local tables by reading an XML list of deleted records newer
 * than the stored DeletedRecordVersion setting. execute fetches the list and walks the top-level
 * elements. It takes Count as the progress total and hands the DeletedRecords element to
 * parseDeletedRecords. That method deletes each matching row and then saves the highest version
 * seen. Only SafetyCheckQuestion and ContractSubContractor entries cause deletes; other entries
 * are read and counted but change nothing.
 */
package com.brirelia.sync;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.brirelia.MainLibrary;
import com.brirelia.WebAPI;
import com.brirelia.database.Database;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncDeletedRecord extends SyncTask {
  public SyncDeletedRecord() {
    super("Sync deleted record");
  }

  @Override
  public boolean execute(Handler progressDialog) {
    try {
      WebAPI wsApi = new WebAPI();
      try {
        int deletedRecordVersion = Database.getInstance().setting().getInt("DeletedRecordVersion", 0);
        // When get returns false, parsing is skipped and the method still returns true.
        if (wsApi.get(String.format("system/deletedrecord/%d", deletedRecordVersion), "application/xml")) {
          XmlPullParser parser = Xml.newPullParser();
          parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
          parser.setInput(wsApi.getResponse(), null);
          // Moves to the root start tag so that the loop below visits its children.
          parser.nextTag();

          int recordCount = 0;
          while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (isCancelled())
              break;

            if (parser.getEventType() != XmlPullParser.START_TAG)
              continue;

            String name = parser.getName();
            // Count has to come before DeletedRecords for the progress total to be right;
            // otherwise the total passed on stays 0.
            if (name.equalsIgnoreCase("count")) {
              recordCount = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
            } else if (name.equalsIgnoreCase("DeletedRecords")) {
              parseDeletedRecords(parser, recordCount, progressDialog);
            } else {
              // skip consumes the whole unknown element, so the loop continues at its next
              // sibling.
              MainLibrary.skip(parser);
            }
          }
        }
      } finally {
        // Closed on every path, including parse errors, before the catches below return false.
        wsApi.close();
      }

      return true;
    } catch (IOException ex) {
      Log.w("DEBUG", ex.getMessage());
      return false;
    } catch (Exception ex) {
      Log.w("DEBUG", ex.getMessage());
      return false;
    }
  }

  private void parseDeletedRecords(XmlPullParser parser, int recordCount, Handler progressDialog) throws XmlPullParserException, IOException {
    // Throws if the parser is not on a DeletedRecords start tag.
    parser.require(XmlPullParser.START_TAG, null, "DeletedRecords");
    sendProgress(progressDialog, 0, recordCount);

    String tableName;
    int recordId;
    // Highest record version seen so far, stored back as the new sync point
    int currentVersion = Database.getInstance().setting().getInt("DeletedRecordVersion", 0);
    int index = 0;

    // The loop ends at the DeletedRecords end tag, because each child is either read through its
    // own end tag or skipped whole.
    while (parser.next() != XmlPullParser.END_TAG) {
      // Breaking here leaves the parser inside the list; execute's loop then sees the cancel and
      // stops too.
      if (isCancelled())
        break;

      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;

      if (!parser.getName().equalsIgnoreCase("DeletedRecord")) {
        MainLibrary.skip(parser);
        continue;
      }

      parser.require(XmlPullParser.START_TAG, null, "DeletedRecord");
      // Reset for each entry so values from the previous entry are not reused; a missing RecordID
      // leaves 0.
      tableName = "";
      recordId = 0;

      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG)
          continue;

        String name = parser.getName();
        if (name.equalsIgnoreCase("TableName")) {
          tableName = MainLibrary.getElementData(parser, "TableName", "");
        } else if (name.equalsIgnoreCase("RecordID")) {
          String temp = MainLibrary.getElementData(parser, "RecordID", null);
          if (temp != null)
            recordId = Integer.parseInt(temp);
        } else if (name.equalsIgnoreCase("RecordVersion")) {
          String temp = MainLibrary.getElementData(parser, "RecordVersion", null);
          // Keeps the maximum. With a stored 10 and entries at 12, 15 and 11, currentVersion ends
          // at 15.
          if (temp != null)
            if (Integer.parseInt(temp) > currentVersion)
              currentVersion = Integer.parseInt(temp);
        } else {
          MainLibrary.skip(parser);
        }
      }

      // Entries without a table name delete nothing but still count toward progress.
      if (tableName != "") {
        if (tableName.equalsIgnoreCase("SafetyCheckQuestion")) {
          Database.getInstance().safetyCheckQuestion().delete(recordId);
        } else if (tableName.equalsIgnoreCase("ContractSubContractor")) {
          Database.getInstance().contractSubContractor().delete(recordId);
        }
      }

      // Progress counts every entry read, including ones for other tables.
      index += 1;
      sendProgress(progressDialog, 1, index);
    }

    // Not saved after a cancel: the entries need not come in version order, so an unread one may
    // lie below the highest version read, and the next sync asks for all of them again.
    if (!isCancelled())
      Database.getInstance().setting().setSetting("DeletedRecordVersion", currentVersion);
  }
}

/*
 * Moves safety-check data between the device and a web API for a parent sync task. The parent does
 * all the message, error and progress reporting and supplies the cancel flag. The upload sends
 * each completed local check, with its answers, as one JSON POST and stops at the first failure.
 * Only after a full, uncancelled, non-single-job upload does it clear uncompleted checks and all
 * answers. The two download methods fetch XML newer than the local record version and stream it
 * through a pull parser into insert-or-replace statements run inside a database batch.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncSafetyCheck {

    /**
     * Every message, progress update and cancel check in this class goes through this parent task.
     */
    private SyncTask mParent;
    /**
     * When true, the local cleanup at the end of uploadSafetyCheck is skipped.
     */
    private boolean syncSingleJob;

    public SyncSafetyCheck(SyncTask parent, boolean syncSingleJob) {
        this.mParent = parent;
        this.syncSingleJob = syncSingleJob;
    }

    /**
     * Returns true only when the loop ends with no failed post and no exception. On a failed post,
     * the rows after it are left for a later run. An exception is only logged, and false is
     * returned.
     */
    public boolean uploadSafetyCheck(Handler handler) {
        // stays false unless the whole upload loop finished without an exception
        boolean isSuccess = false;
        try {
            mParent.sendMessage(handler, "Upload safety check");
            WebAPI wa = new WebAPI();
            boolean allUploaded;
            try {
                // every completed safety check
                Cursor c = Database.getInstance().jobSafetyCheck().getCompletedSafetyCheck();
                allUploaded = true;
                if (c != null) {
                    // allUploaded is part of the loop condition, so the first rejected post ends
                    // the loop right after its error message.
                    while (!c.isAfterLast() && !mParent.isCancelled() && allUploaded) {
                        int jobSafetyCheckID = c.getInt(c.getColumnIndex("_id"));

                        String jsonStringData = Database.getInstance().jobSafetyCheck().getJSONString(jobSafetyCheckID);

                        // The body takes the form {<check fields>,"Answers":[<answer objects>]}.
                        // The check's fragment gets an opening brace, then the Answers array and a
                        // closing brace are appended. This is only valid JSON when the check
                        // fragment has no braces of its own.
                        jsonStringData = "{"+jsonStringData;

                        String answerJSONString = Database.getInstance().jobSafetyCheckAnswer().getJSONString(jobSafetyCheckID);

                        jsonStringData += String.format(",\"Answers\":[%s]", answerJSONString);
                        jsonStringData += "}";
                        boolean result = wa.post("safetycheck/jobsafetycheck", jsonStringData);
                        // On success, the check's answers and signature are deleted locally. The
                        // check row itself is kept, with its status set to 4.
                        if(result) {
                            Database.getInstance().jobSafetyCheckAnswer().deleteByJobSafetyCheck(jobSafetyCheckID);
                            Database.getInstance().jobSafetyCheck().deleteSignature(jobSafetyCheckID);
                            Database.getInstance().jobSafetyCheck().updateStatus(jobSafetyCheckID, 4);

                        } else {
                            String message = wa.getMessage();
                            // The message names the failed ID and adds the API's own message. For
                            // example: "Safety check 12 failed to upload. <message>".
                            mParent.setErrorMessage(handler, String.format("Safety check %d failed to upload. %s", jobSafetyCheckID, message));
                            allUploaded = false;
                        }

                        c.moveToNext();
                    }
                    c.close();
                }
            } finally {
                wa.close();
            }
            // This is set only after the inner try finishes. An exception thrown from the loop
            // skips it and leaves isSuccess false.
            isSuccess = allUploaded;

        } catch (Exception e) {
            Log.w("DEBUG", e.getMessage());
        }

        // The cleanup needs all three conditions. A failed, cancelled or single-job upload keeps
        // uncompleted checks and answers on the device.
        if(isSuccess && !this.syncSingleJob && !mParent.isCancelled()) {
            // after sync, delete
            Database.getInstance().jobSafetyCheck().clearUncompleted();
            Database.getInstance().jobSafetyCheckAnswer().clearAll();
        }
        return isSuccess;
    }

    /**
     * Returns false only when an exception is thrown. A get that returns false parses nothing but
     * still returns true.
     */
    public boolean downloadSafetyCheck(Handler handler) {
        mParent.sendMessage(handler, "Download safety check");
        XmlPullParser parser;
        boolean isSuccess;

        try {
            WebAPI wa = new WebAPI();
            try {
                // The local record version is placed in the path. Version 42, for example, gives
                // "safetycheck/synccheck/42".
                String query = String.format("safetycheck/synccheck/%d", Database.getInstance().safetyCheck().getRecordVersion());
                isSuccess = wa.get(query, "application/xml");
                if (isSuccess) {
                    parser = Xml.newPullParser();
                    // With namespaces off, tags are matched by their plain names in the
                    // equalsIgnoreCase checks below.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(wa.getResponse(), null);
                    // This moves to the root element, so the loop below walks the root's children.
                    parser.nextTag();

                    int count = 0;
                    // Count has to come before SafetyChecks for the progress total to be known. If
                    // the list comes first, parsing goes ahead with a total of 0.
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !mParent.isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        String name = parser.getName();
                        if(name.equalsIgnoreCase("count")) {
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (name.equalsIgnoreCase("SafetyChecks")) {
                            parseSafetChecks(parser, count, handler);
                        } else {
                            // Any element that is not handled here is skipped whole, with its
                            // subtree, so its children are never taken for list entries.
                            MainLibrary.skip(parser);
                        }
                    }

                    if (mParent.isCancelled()) {
                        mParent.setMessage(handler, "Download safety check cancelled");
                    } else {
                        mParent.setMessage(handler, "Download safety check completed");
                    }
                }
            } finally {
                wa.close();
            }

            return true;

        } catch (IOException e) {
            Log.w("DEBUG", e.getMessage());
            return false;
        } catch (Exception e) {
            Log.w("DEBUG", e.getMessage());
            return false;
        }
    }

    /**
     * The parser must be on the SafetyChecks start tag, or require throws. Each SafetyCheck child
     * becomes one insert-or-replace row. The loop stops at the list's end tag or on cancel. The
     * statement is closed and the batch ended even when parsing throws.
     */
    private void parseSafetChecks(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "SafetyChecks");
        mParent.sendProgress(handler, 0, count);
        int i = 0;
        // startBatch is paired with the endBatch in the finally block, so every row of this list
        // falls inside one batch.
        Database.getInstance().startBatch();
        // Insert or replace keyed on _id overwrites a check that was downloaded earlier, instead
        // of failing on a duplicate.
        SQLiteStatement st = Database.getInstance().compile("Insert or replace into SafetyCheck (_id, SafetyCheckName, StopMessage, RecordVersion) values(?,?,?,?)");
        try {
        while (parser.next() != XmlPullParser.END_TAG && !mParent.isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("SafetyCheck")) {
                parser.require(XmlPullParser.START_TAG, null, "SafetyCheck");
                // Clearing the bindings stops a field missing from this element from carrying over
                // the previous element's value. An unbound parameter is stored as NULL.
                st.clearBindings();
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    name = parser.getName();
                    if (name.equalsIgnoreCase("SafetyCheckID")) {
                        String s = MainLibrary.getElementData(parser, "SafetyCheckID", "");
                        // Empty text leaves _id unbound. Non-numeric text makes Long.valueOf
                        // throw, which ends the download through the caller's catch.
                        if (s != "") {
                            st.bindLong(1, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("SafetyCheckName")) {
                        st.bindString(2, MainLibrary.getElementData(parser, "SafetyCheckName", ""));
                    } else if (name.equalsIgnoreCase("StopMessage")) {
                        st.bindString(3, MainLibrary.getElementData(parser, "StopMessage", ""));
                    } else if (name.equalsIgnoreCase("RecordVersion")) {
                        String s = MainLibrary.getElementData(parser, "RecordVersion", "");
                        if (s != "") {
                            st.bindLong(4, Long.valueOf(s));
                        }
                    } else {
                        MainLibrary.skip(parser);
                    }
                }
                // This runs once per SafetyCheck element, after all of its children have been
                // read. The counter then reports how many rows are done.
                st.execute();
                i++;
                mParent.sendProgress(handler, 1, i);
            } else {
                MainLibrary.skip(parser);
            }
        }

        } finally {
            st.close();
            Database.getInstance().endBatch();
        }
    }

    /**
     * Follows the same steps as downloadSafetyCheck, but uses the question path, the question
     * table's record version, and the SafetyCheckQuestions list element.
     */
    public boolean downloadSafetyCheckQuestion(Handler handler) {
        mParent.sendMessage(handler, "Download safety check question");
        XmlPullParser parser;
        boolean isSuccess;

        try {
            WebAPI wa = new WebAPI();
            try {
                String query = String.format("safetycheck/syncquestion/%d", Database.getInstance().safetyCheckQuestion().getRecordVersion());
                isSuccess = wa.get(query, "application/xml");
                if (isSuccess) {
                    parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(wa.getResponse(), null);
                    parser.nextTag();

                    int count = 0;
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !mParent.isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        String name = parser.getName();
                        if(name.equalsIgnoreCase("count")) {
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (name.equalsIgnoreCase("SafetyCheckQuestions")) {
                            parseSafetCheckQuestions(parser, count, handler);
                        } else {
                            MainLibrary.skip(parser);
                        }
                    }

                    if (mParent.isCancelled()) {
                        mParent.setMessage(handler, "Download safety check question cancelled");
                    } else {
                        mParent.setMessage(handler, "Download safety check question completed");
                    }
                }
            } finally {
                wa.close();
            }

            return true;

        } catch (IOException e) {
            Log.w("DEBUG", e.getMessage());
            return false;
        } catch (Exception e) {
            Log.w("DEBUG", e.getMessage());
            return false;
        }
    }

    /**
     * The parser must be on the SafetyCheckQuestions start tag. Each SafetyCheckQuestion child
     * fills the eleven parameters of one insert-or-replace row. The statement is closed and the
     * batch ended in finally, even when parsing throws.
     */
    private void parseSafetCheckQuestions(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "SafetyCheckQuestions");
        mParent.sendProgress(handler, 0, count);
        int i = 0;
        String s;
        Database.getInstance().startBatch();
        SQLiteStatement st = Database.getInstance().compile(
                "Insert or replace into SafetyCheckQuestion " +
                "(_id, SafetyCheckID, Question, YesRequireComment, NoRequireComment, YesNextQuestionID, NoNextQuestionID, OrderIndex, YesMustStop, NoMustStop, RecordVersion) " +
                "values(?,?,?,?,?,?,?,?,?,?,?)");
        try {
        while (parser.next() != XmlPullParser.END_TAG && !mParent.isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("SafetyCheckQuestion")) {
                parser.require(XmlPullParser.START_TAG, null, "SafetyCheckQuestion");
                // Bindings are cleared for each question so that optional fields it lacks, such as
                // the next-question IDs, are stored as NULL and not copied from the previous
                // question.
                st.clearBindings();
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    name = parser.getName();
                    if (name.equalsIgnoreCase("SafetyCheckQuestionID")) {
                        // The default here is null, so when getElementData returns null the column
                        // stays unbound and becomes NULL.
                        s = MainLibrary.getElementData(parser, "SafetyCheckQuestionID", null);
                        if (s != null) {
                            st.bindLong(1, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("SafetyCheckID")) {
                        s = MainLibrary.getElementData(parser, "SafetyCheckID", null);
                        if (s != null) {
                            st.bindLong(2, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("Question")) {
                        st.bindString(3, MainLibrary.getElementData(parser, "Question", ""));
                    } else if (name.equalsIgnoreCase("YesRequireComment")) {
                        // Flag columns store 1 only for the text "true" in any case, and 0
                        // otherwise. "True" gives 1, while "yes" or a missing value gives 0.
                        s = MainLibrary.getElementData(parser, "YesRequireComment", "false");
                        st.bindLong(4, s.equalsIgnoreCase("true") ? 1 : 0);
                    } else if (name.equalsIgnoreCase("NoRequireComment")) {
                        s = MainLibrary.getElementData(parser, "NoRequireComment", "false");
                        st.bindLong(5, s.equalsIgnoreCase("true") ? 1 : 0);
                    } else if (name.equalsIgnoreCase("YesNextQuestionID")) {
                        // The next-question IDs are bound only when text is present, so a question
                        // without a branch gets NULL.
                        s = MainLibrary.getElementData(parser, "YesNextQuestionID", null);
                        if (s != null) {
                            st.bindLong(6, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("NoNextQuestionID")) {
                        s = MainLibrary.getElementData(parser, "NoNextQuestionID", null);
                        if (s != null) {
                            st.bindLong(7, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("OrderIndex")) {
                        s = MainLibrary.getElementData(parser, "OrderIndex", null);
                        if (s != null) {
                            st.bindLong(8, Long.valueOf(s));
                        }
                    } else if (name.equalsIgnoreCase("YesMustStop")) {
                        s = MainLibrary.getElementData(parser, "YesMustStop", "false");
                        st.bindLong(9, s.equalsIgnoreCase("true") ? 1 : 0);
                    } else if (name.equalsIgnoreCase("NoMustStop")) {
                        s = MainLibrary.getElementData(parser, "NoMustStop", "false");
                        st.bindLong(10, s.equalsIgnoreCase("true") ? 1 : 0);
                    } else if (name.equalsIgnoreCase("RecordVersion")) {
                        s = MainLibrary.getElementData(parser, "RecordVersion", null);
                        if (s != null) {
                            st.bindLong(11, Long.valueOf(s));
                        }
                    } else {
                        MainLibrary.skip(parser);
                    }
                }
                // Each question element produces exactly one executed row, and i counts the rows
                // executed so far for progress.
                st.execute();
                i++;
                mParent.sendProgress(handler, 1, i);
            } else {
                // Children of the list other than SafetyCheckQuestion are skipped with their
                // subtrees.
                MainLibrary.skip(parser);
            }
        }

        } finally {
            st.close();
            Database.getInstance().endBatch();
        }
    }
}

/*
 * Downloads four related lookup lists as XML from the web API, in the order probability,
 * consequence, risk, grid, and stores each in its own local table. Each download method requests
 * one endpoint and walks the top level of the response with a pull parser. It reads the Count
 * element as the progress total and hands the list element to a matching parse method. Each parse
 * method compiles one insert-or-replace statement, rebinds it for every row element, and runs it
 * inside a database batch that its finally block ends. Cancellation is polled between rows and
 * between top-level elements.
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

public class SyncMatrix extends SyncTask {
    public SyncMatrix(){
        super("Sync maxtrix");
    }

    @Override
    public boolean execute(Handler handler) {

        // The four results are stored before they are combined, so every download runs even when
        // an earlier one failed. Combining them with && in one expression would skip the later
        // downloads after the first false.
        boolean downloadProbability = downloadMatrixProbability(handler);
        boolean downloadConsequence = downloadMatrixConsequence(handler);
        boolean downloadRisk = downloadMatrixRisk(handler);
        boolean downloadMatrix = downloadMatrix(handler);

        // The result is true only if all four returned true. A cancelled download returns true, so
        // a cancel alone never makes this false. For example, a failed probability download with
        // three successes gives false.
        return (downloadProbability && downloadConsequence && downloadRisk && downloadMatrix);
    }

    private boolean downloadMatrixProbability(Handler handler) {
        // Sent before the request so the handler can show which of the four steps is running.
        sendMessage(handler, "Download matrix probability");
        try{
            WebAPI api = new WebAPI();
            try {
                // A false result from get skips parsing and is reported as a failure, as are
                // exceptions.
                if(api.get("matrix/probability", "application/xml")) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // With a null encoding, the pull parser determines the encoding from the
                    // stream itself.
                    parser.setInput(api.getResponse(), null);
                    // Positions the parser on the root element's start tag, so the loop below sees
                    // only events inside the root.
                    parser.nextTag();
                    String tagName;
                    int count = 0;
                    // Text and end-tag events are passed over. Only Count and MatrixProbabilities
                    // are acted on, and any other element goes to MainLibrary.skip.
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("count")) {
                            // Count must come before the list element for its value to reach
                            // parseProbability. If it comes after, the total sent is 0. A
                            // non-numeric Count makes parseInt throw into the catch below.
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (tagName.equalsIgnoreCase("MatrixProbabilities")) {
                            parseProbability(parser, count, handler);
                        } else {
                            MainLibrary.skip(parser);
                        }
                    }

                    // A cancel still reaches return true. Only a refused request or an exception
                    // returns false.
                    if(this.isCancelled())
                        setMessage(handler, "Download matrix probability cancelled");
                    else
                        setMessage(handler, "Download matrix probability completed");
                }
                else {
                    setErrorMessage(handler, "Download matrix probability failed.");
                    return false;
                }
            }
            finally {
                // Runs on every path, including the early return false and exceptions from
                // parsing, so the API object is closed once per call.
                api.close();
            }
        } catch(IOException e){
            // Errors thrown inside parseProbability, such as a bad number, land here after its
            // finally block has run. They are reported with the same prefix as a failed request.
            setErrorMessage(handler, String.format("Download matrix probability failed. %s", e.getMessage()));
            return false;
        } catch (Exception e) {
            setErrorMessage(handler, String.format("Download matrix probability failed. %s", e.getMessage()));
            return false;
        }

        return true;
    }

    private void parseProbability(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser is on the MatrixProbabilities start tag,
        // which is where the caller hands it over.
        parser.require(XmlPullParser.START_TAG, null, "MatrixProbabilities");
        String tagName;
        String value;
        int progress = 0;

        sendProgress(handler, 0, count);
        // Batching groups the many single-row inserts together. The batch is ended in the
        // finally block below even if an exception escapes.
        Database.getInstance().startBatch();
        // Parameter positions 1 to 4 follow this column order, and the binds below depend on it.
        // Insert or replace overwrites a row whose _id already exists instead of failing, so
        // repeating the sync does not duplicate rows.
        String statement_probability =
           String.format("Insert or replace into %s (%s, %s, %s, %s) values(?,?,?,?)",
              "LU_MatrixProbability",
                "_id",
                "MatrixTypeID",
                "ProbabilityDesc",
                "OrderIndex");

        // Compiled once and reused for every row. The finally block closes it.
        SQLiteStatement compile = Database.getInstance().compile(statement_probability);
        try {

        // This loop ends at the end tag of MatrixProbabilities, and the inner loop ends at each
        // row's own end tag. Cancellation is only seen between rows, so a row already started is
        // written before the cancel takes effect.
        while(parser.next() != XmlPullParser.END_TAG  && !isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            tagName = parser.getName();
            if(tagName.equalsIgnoreCase("MatrixProbability")){
                parser.require(XmlPullParser.START_TAG, null, "MatrixProbability");
                // Clearing before each row stops values from the previous row leaking in. An
                // absent or empty element leaves its parameter unbound, which SQLite stores as
                // NULL. For example, if row 2 lacks MatrixTypeID, it gets NULL there, not row 1's
                // type.
                compile.clearBindings();
                while(parser.next() != XmlPullParser.END_TAG){
                    if(parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    tagName = parser.getName();
                    if(tagName.equalsIgnoreCase("MatrixProbabilityID")){
                        value = MainLibrary.getElementData(parser, "MatrixProbabilityID", "");
                        // Empty text leaves the parameter NULL. Non-numeric text makes
                        // Long.valueOf throw NumberFormatException, which leaves the method
                        // through the finally block.
                        if(!"".equals(value))
                            compile.bindLong(1, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixTypeID")){
                        value = MainLibrary.getElementData(parser, "MatrixTypeID", "");
                        if(!"".equals(value))
                            compile.bindLong(2, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("ProbabilityDesc")){
                        value = MainLibrary.getElementData(parser, "ProbabilityDesc", "");
                        // The description is bound even when empty, so an empty element stores an
                        // empty string rather than NULL.
                        compile.bindString(3, value);
                    }
                    else if(tagName.equalsIgnoreCase("OrderIndex")){
                        value = MainLibrary.getElementData(parser, "OrderIndex", "");
                        if(!"".equals(value))
                            compile.bindLong(4, Long.valueOf(value));
                    }
                    else
                        MainLibrary.skip(parser);
                }
                // Runs once per MatrixProbability element, so progress counts rows written. That
                // count can differ from Count if the server's figure does not match the list.
                compile.execute();
                progress++;
                sendProgress(handler, 1, progress);
            }
            else
                MainLibrary.skip(parser);
        }
        } finally {
            // Both steps run on a normal end, on a cancel, and when a parse or number error
            // escapes.
            compile.close();
            Database.getInstance().endBatch();
        }
    }

    private boolean downloadMatrixConsequence(Handler handler) {
        sendMessage(handler, "Download matrix consequence");
        try{
            WebAPI api = new WebAPI();
            try {
                // Same flow as downloadMatrixProbability against the consequence endpoint. A false
                // from get returns false without parsing, and the finally block still closes the
                // API object.
                if(api.get("matrix/consequence", "application/xml")) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(api.getResponse(), null);
                    parser.nextTag();
                    String tagName;
                    int count = 0;
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        tagName = parser.getName();
                        // Count has to precede MatrixConsequences for the progress total to be
                        // non-zero.
                        if (tagName.equalsIgnoreCase("count")) {
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (tagName.equalsIgnoreCase("MatrixConsequences")) {
                            // Control returns here after the end tag of MatrixConsequences, or
                            // earlier on a cancel. The outer loop then checks cancellation again.
                            parseConsequence(parser, count, handler);
                        } else {
                            MainLibrary.skip(parser);
                        }
                    }

                    if(this.isCancelled())
                        setMessage(handler, "Download matrix consequence cancelled");
                    else
                        setMessage(handler, "Download matrix consequence completed");
                }
                else {
                    setErrorMessage(handler, "Download matrix consequence failed.");
                    return false;
                }
            }
            finally {
                api.close();
            }
        } catch(IOException e){
            setErrorMessage(handler, String.format("Download matrix consequence failed. %s", e.getMessage()));
            return false;
        } catch (Exception e) {
            setErrorMessage(handler, String.format("Download matrix consequence failed. %s", e.getMessage()));
            return false;
        }
        return true;
    }

    private void parseConsequence(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
        // The caller must hand over the parser positioned on the MatrixConsequences start tag, or
        // require throws.
        parser.require(XmlPullParser.START_TAG, null, "MatrixConsequences");
        String tagName;
        String value;
        int progress = 0;

        sendProgress(handler, 0, count);
        Database.getInstance().startBatch();
        // The four placeholders map in order to id, type, description and order index, matching
        // the bind positions below. A repeated id replaces the stored row.
        String statement_consequence =
           String.format("Insert or replace into %s (%s, %s, %s, %s) values(?,?,?,?)",
              "LU_MatrixConsequence",
              "_id",
              "MatrixTypeID",
              "ConsequenceDesc",
              "OrderIndex");

        SQLiteStatement cmpConsequence = Database.getInstance().compile(statement_consequence);
        try {

        while(parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            tagName = parser.getName();
            if(tagName.equalsIgnoreCase("MatrixConsequence")){
                parser.require(XmlPullParser.START_TAG, null, "MatrixConsequence");
                // Resets all four parameters to NULL so that fields missing from this row do not
                // inherit the previous row's values.
                cmpConsequence.clearBindings();
                while(parser.next() != XmlPullParser.END_TAG){
                    if(parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    tagName = parser.getName();
                    if(tagName.equalsIgnoreCase("MatrixConsequenceID")){
                        value = MainLibrary.getElementData(parser, "MatrixConsequenceID", "");
                        if(!"".equals(value))
                            cmpConsequence.bindLong(1, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixTypeID")){
                        value = MainLibrary.getElementData(parser, "MatrixTypeID", "");
                        if(!"".equals(value))
                            cmpConsequence.bindLong(2, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("ConsequenceDesc")){
                        value = MainLibrary.getElementData(parser, "ConsequenceDesc", "");
                        // Bound unconditionally, so an empty ConsequenceDesc is stored as an empty
                        // string while empty numeric fields become NULL.
                        cmpConsequence.bindString(3, value);
                    }
                    else if(tagName.equalsIgnoreCase("OrderIndex")){
                        value = MainLibrary.getElementData(parser, "OrderIndex", "");
                        if(!"".equals(value))
                            cmpConsequence.bindLong(4, Long.valueOf(value));
                    }
                    else
                        MainLibrary.skip(parser);
                }
                // One execute per MatrixConsequence element, after all its children have been
                // read. A number error inside the row skips this and exits through the finally
                // block.
                cmpConsequence.execute();
                progress++;
                sendProgress(handler, 1, progress);
            }
            else
                MainLibrary.skip(parser);
        }
        } finally {
            // Closes the statement and ends the batch even when a cancel or an exception leaves
            // the loop early.
            cmpConsequence.close();
            Database.getInstance().endBatch();
        }
    }

    private boolean downloadMatrixRisk(Handler handler) {
        sendMessage(handler, "Download matrix risk");
        try{
            WebAPI api = new WebAPI();
            try {
                // Third of the four steps. It runs even if the first two failed, because execute
                // evaluates every download before combining the results.
                if(api.get("matrix/risk", "application/xml")) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(api.getResponse(), null);
                    parser.nextTag();
                    String tagName;
                    int count = 0;
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("count")) {
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (tagName.equalsIgnoreCase("Risks")) {
                            // The list element here is Risks. Its rows are read by parseRisk with
                            // the Count seen so far as the total.
                            parseRisk(parser, count, handler);
                        } else {
                            MainLibrary.skip(parser);
                        }
                    }

                    if(this.isCancelled())
                        setMessage(handler, "Download matrix risk cancelled");
                    else
                        setMessage(handler, "Download matrix risk completed");
                }
                else {
                    setErrorMessage(handler, "Download matrix risk failed.");
                    return false;
                }
            }
            finally {
                api.close();
            }
        } catch(IOException e){
            // The exception text follows the fixed prefix. The method returns false, and the API
            // object has already been closed in the finally block.
            setMessage(handler, String.format("Download matrix risk failed. %s", e.getMessage()));
            return false;
        } catch (Exception e) {
            setMessage(handler, String.format("Download matrix risk failed. %s", e.getMessage()));
            return false;
        }
        return true;
    }

    private void parseRisk(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException{
        // Expects the parser on the Risks start tag. Any other position throws
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, "Risks");
        String tagName;
        String value;
        int progress = 0;

        sendProgress(handler, 0, count);
        Database.getInstance().startBatch();
        // Six placeholders, bound by position below: id, type, description, background colour,
        // font colour, job priority. A repeated id replaces the stored row.
        String statement_risk =
           String.format("Insert or replace into %s (%s, %s, %s, %s, %s, %s) values(?,?,?,?,?,?)",
              "LU_MatrixRisk",
              "_id",
              "MatrixTypeID",
              "MatrixRiskDesc",
              "BackgroundColor",
              "FontColor",
              "JobPriorityID");
        SQLiteStatement cmpRisk =
           Database.getInstance().compile(statement_risk);
        try {

        while(parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            tagName = parser.getName();
            if(tagName.equalsIgnoreCase("MatrixRisk")){
                parser.require(XmlPullParser.START_TAG, null, "MatrixRisk");
                // Clears all six bindings so that a colour or priority absent from this row is
                // stored as NULL instead of the previous row's value.
                cmpRisk.clearBindings();
                while(parser.next() != XmlPullParser.END_TAG){
                    if(parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    tagName = parser.getName();
                    if(tagName.equalsIgnoreCase("MatrixRiskID")){
                        value = MainLibrary.getElementData(parser, "MatrixRiskID", "");
                        if(!"".equals(value))
                            cmpRisk.bindLong(1, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixTypeID")){
                        value = MainLibrary.getElementData(parser, "MatrixTypeID", "");
                        if(!"".equals(value))
                            cmpRisk.bindLong(2, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixRiskDesc")){
                        value = MainLibrary.getElementData(parser, "MatrixRiskDesc", "");
                        // The description is always bound, empty text included.
                        cmpRisk.bindString(3, value);
                    }
                    else if(tagName.equalsIgnoreCase("BackgroundColor")){
                        value = MainLibrary.getElementData(parser, "BackgroundColor", "");
                        // Both colour fields must be decimal integer text for Long.valueOf.
                        // Anything else throws and ends the whole risk list, with earlier rows
                        // kept.
                        if(!"".equals(value))
                            cmpRisk.bindLong(4, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("FontColor")){
                        value = MainLibrary.getElementData(parser, "FontColor", "");
                        if(!"".equals(value))
                            cmpRisk.bindLong(5, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("JobPriorityID")){
                        value = MainLibrary.getElementData(parser, "JobPriorityID", "");
                        // An empty JobPriorityID leaves the last parameter NULL.
                        if(!"".equals(value))
                            cmpRisk.bindLong(6, Long.valueOf(value));
                    }
                    else
                        MainLibrary.skip(parser);
                }
                // Progress advances by one per MatrixRisk element written.
                cmpRisk.execute();
                progress++;
                sendProgress(handler, 1, progress);
            }
            else
                MainLibrary.skip(parser);
        }
        } finally {
            // Runs on every exit from the loop, so the batch started above is ended exactly once.
            cmpRisk.close();
            Database.getInstance().endBatch();
        }
    }

    private boolean downloadMatrix(Handler handler) {
        sendMessage(handler, "Download matrix");
        try{
            WebAPI api = new WebAPI();
            try {
                // Last step, fetching the grid that links probability, consequence and risk ids.
                // It depends on nothing returned by the earlier steps, only on running after them.
                if(api.get("matrix", "application/xml")) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(api.getResponse(), null);
                    parser.nextTag();
                    String tagName;
                    int count = 0;
                    while (parser.next() != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("count")) {
                            count = Integer.parseInt(MainLibrary.getElementData(parser, "Count", "0"));
                        } else if (tagName.equalsIgnoreCase("Matrices")) {
                            // The Matrices list is parsed with whatever Count was read before it,
                            // or 0.
                            parseMatrix(parser, count, handler);
                        } else {
                            MainLibrary.skip(parser);
                        }
                    }

                    if(this.isCancelled())
                        setMessage(handler, "Download matrix cancelled");
                    else
                        setMessage(handler, "Download matrix completed");
                }
                else {
                    setErrorMessage(handler, "Download matrix failed.");
                    return false;
                }
            }
            finally {
                api.close();
            }
        } catch(IOException e){
            setMessage(handler, String.format("Download matrix failed. %s", e.getMessage()));
            return false;
        } catch (Exception e) {
            setMessage(handler, String.format("Download matrix failed. %s", e.getMessage()));
            return false;
        }
        return true;
    }

    private void parseMatrix(XmlPullParser parser, int count, Handler handler) throws XmlPullParserException, IOException {
        // Requires the parser on the Matrices start tag.
        parser.require(XmlPullParser.START_TAG, null, "Matrices");
        String tagName;
        String value;
        int progress = 0;

        sendProgress(handler, 0, count);
        Database.getInstance().startBatch();
        // Five placeholders bound by position: grid id, type, probability id, consequence id, risk
        // id. A repeated grid id replaces the stored row.
        String statement_matrix =
           String.format("Insert or replace into %s (%s, %s, %s, %s, %s) values(?,?,?,?,?)",
              "LU_MatrixGrid",
              "_id",
              "MatrixTypeID",
              "ProbabilityID",
              "ConsequencID",
              "MatrixRiskID");
        SQLiteStatement compile =
           Database.getInstance().compile(statement_matrix);
        try {

        while(parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            tagName = parser.getName();
            if(tagName.equalsIgnoreCase("Matrix")){
                parser.require(XmlPullParser.START_TAG, null, "Matrix");
                // Clearing the bindings keeps ids from the previous grid row out of this one.
                // Missing or empty ids are stored as NULL.
                compile.clearBindings();
                while(parser.next() != XmlPullParser.END_TAG){
                    if(parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    tagName = parser.getName();
                    if(tagName.equalsIgnoreCase("MatrixGridID")){
                        value = MainLibrary.getElementData(parser, "MatrixGridID", "");
                        if(!"".equals(value))
                            compile.bindLong(1, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixTypeID")){
                        value = MainLibrary.getElementData(parser, "MatrixTypeID", "");
                        if(!"".equals(value))
                            compile.bindLong(2, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("ProbabilityID")){
                        value = MainLibrary.getElementData(parser, "ProbabilityID", "");
                        if(!"".equals(value))
                            compile.bindLong(3, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("ConsequenceID")){
                        value = MainLibrary.getElementData(parser, "ConsequenceID", "");
                        // The ConsequenceID element fills parameter 4, the fourth column listed in
                        // the statement above.
                        if(!"".equals(value))
                            compile.bindLong(4, Long.valueOf(value));
                    }
                    else if(tagName.equalsIgnoreCase("MatrixRiskID")){
                        value = MainLibrary.getElementData(parser, "MatrixRiskID", "");
                        if(!"".equals(value))
                            compile.bindLong(5, Long.valueOf(value));
                    }
                    else
                        MainLibrary.skip(parser);
                }
                // Writes one grid row per Matrix element and then reports the running total.
                compile.execute();
                progress++;
                sendProgress(handler, 1, progress);
            }
            else
                MainLibrary.skip(parser);
        }
        } finally {
            // Both statements run whether the loop ends normally, by cancellation or by an
            // exception.
            compile.close();
            Database.getInstance().endBatch();
        }
    }
}

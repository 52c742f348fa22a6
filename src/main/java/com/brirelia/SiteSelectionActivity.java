/*
 * Lets the user pick a site, either by tapping a list row or by scanning a barcode. On creation it
 * applies the stored orientation, adds a scan button to the toolbar, and reads the switch-site
 * extra. It then downloads the site list for the stored user on a background task, replaces the
 * local site table and rebinds the list. Either way of choosing stores DefaultSiteID and runs an
 * authorisation check with the stored technician ID. On success it opens SyncForm with request
 * code 3, and a RESULT_OK from that screen marks the site selected and finishes this one. All
 * three steps share one progress dialog.
 */
package com.brirelia;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirelia.adapter.SiteAdapter;
import com.brirelia.database.Database;
import com.brirelia.form.SyncForm;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSelectionActivity extends ListActivity {
    private static String TAG = SiteSelectionActivity.class.getSimpleName();

    public static final String SWITCHSITE = "SwitchSite";

    private ProgressDialog mDialog;

    private SessionManager mSession;

    private SiteAdapter list;

    private Boolean mSwitchSite = false;

    private GmsBarcodeScanner scanner;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_selection);

        // The orientation lock is on unless stored otherwise; any OrientationType other than
        // portrait falls through to landscape.
        if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
            if (Database.getInstance().setting().getInt("OrientationType", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        TextView v = (TextView) findViewById(R.id.title);
        v.setText("SITE SELECTION");

        mSession = new SessionManager(this);

        // Add a button to the site selection activity
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
        scanner = GmsBarcodeScanning.getClient(this);
        Button button = new Button(this);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_barcode, 0, 0, 0);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchBarcode();
            }
        });

        // Index 0 places the scan button before the toolbar's existing children.
        toolbar.addView(button, 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // Absent extras leave mSwitchSite false, which means a new brirelia activity is
            // launched after selection.
            mSwitchSite = extras.getBoolean(SWITCHSITE);
        }

        mDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a task runs; each task hides it
        // again in onPostExecute.
        mDialog.setCancelable(false);

        syncSite();
    }

    private void syncSite() {
        try {
            mDialog.setMessage("Getting site list ...");
            mDialog.show();
            new GetSite().execute(mSession.getUserID());
        } catch (Exception e) {
            // Only failures while starting the task land here; errors in the response are handled
            // in GetSite.
            Log.w(TAG, e.getMessage());
        }
    }

    private void searchBarcode() {

        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String value = barcode.getRawValue();

                    // lastIndexOf takes the final marker, and the 7 skipped characters are the
                    // length of "siteid=". For a value ending "?siteid=42", the substring is "42",
                    // which parses to 42. A trailing "&x=1" makes parseInt throw, which is only
                    // logged. Values without the marker are ignored.
                    int SiteIDIndex = value.lastIndexOf("siteid=");

                    if (SiteIDIndex > -1) {
                        SiteIDIndex += 7;

                        String SiteID = value.substring(SiteIDIndex);

                        try {
                            int siteID = Integer.parseInt(SiteID);
                            // Stored before authorisation, so DefaultSiteID keeps the scanned site
                            // even when the check fails.
                            Database.getInstance().setting().setSetting("DefaultSiteID", (long) siteID);
                            mDialog.setMessage("Checking authorisation ...");
                            mDialog.show();
                            int TechnicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
                            new CheckAuthorisation().execute(siteID, TechnicianID);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                });

    }

    private void refreshList() {
        // startManagingCursor ties the cursor to the activity lifecycle; each call builds a fresh
        // adapter over a new cursor.
        Cursor c = Database.getInstance().site().getSelectionList();
        startManagingCursor(c);
        list = new SiteAdapter(this, c);
        setListAdapter(list);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row id from the adapter is used as the site ID; the cast below narrows it to int for
        // the request.
        Database.getInstance().setting().setSetting("DefaultSiteID", id);
        mDialog.setMessage("Checking authorisation ...");
        mDialog.show();
        int TechnicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
        new CheckAuthorisation().execute((int)id, TechnicianID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 matches the request code CheckAuthorisation uses to launch SyncForm; any other result
        // leaves this screen open and the site unmarked.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                mSession.setSiteSelected(true);
                if (!mSwitchSite)
                    startActivity(new Intent(this, brirelia.class));
                // The dialog is dismissed before finish so its window is released with the
                // activity.
                mDialog.dismiss();
                this.finish();
            }
        }
    }

    /**
     * Expects its parameters in order: site ID, then technician ID.
     */
    private class CheckAuthorisation extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return new WebService().checkAuthorisation(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // hide, not dismiss, keeps the same dialog usable for the next step.
                mDialog.hide();
                // An empty response only hides the dialog. Otherwise the JSON must hold Success,
                // and ErrorMessage when Success is not 1.
                if (!"".equals(result)) {
                    JSONObject myResp = new JSONObject(result);
                    if (myResp.getInt("Success") == 1) {
                        Intent i = new Intent(SiteSelectionActivity.this, SyncForm.class);
                        startActivityForResult(i, 3);
                    } else {
                        Toast.makeText(SiteSelectionActivity.this, myResp.getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Log.w("DEBUG", e.getMessage());
            }
        }
    }

    private class GetSite extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... params) {
            return new WebService().listSiteByUserID(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mDialog.hide();
                if (!"".equals(result)) {
                    // The table is cleared only after a non-empty response. A parse error partway
                    // through leaves only the rows created so far and skips refreshList.
                    Database.getInstance().site().clearAll();
                    JSONArray myResp = new JSONArray(result);
                    // Each element needs SiteID, SiteName, Address and TechnicianJob; a missing
                    // field throws and ends the loop.
                    for (int i = 0; i < myResp.length(); ++i) {
                        JSONObject rowObject = myResp.getJSONObject(i);
                        Database.getInstance().site().create(rowObject.getInt("SiteID"), rowObject.getString("SiteName"),
                                rowObject.getString("Address"), rowObject.getBoolean("TechnicianJob"));
                    }
                    refreshList();
                }
            } catch (Exception e) {
                Log.w("DEBUG", e.getMessage());
            }
        }
    }
}

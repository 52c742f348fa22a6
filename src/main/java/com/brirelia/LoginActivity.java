/*
 * Drives app start-up and sign-in: it checks runtime permissions, prepares the system and profile
 * databases, validates the selected profile's web service, then authenticates the user either with
 * a typed username and password or through Azure AD via MSAL and Microsoft Graph. Control moves
 * through chained AsyncTasks: CheckWebService loads server settings into SessionManager,
 * initialiseAzure builds an MSAL app from those settings, and both the password and Azure paths
 * end in CheckLogin. A successful CheckLogin stores user and company details, then routes to
 * either a sync screen or site selection. Request code 23 returns from profile screens and 3
 * returns from the sync screen, and onActivityResult reacts to each.
 */
package com.brirelia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;
import com.brirelia.form.SyncForm;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.OnItemSelectedListener;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IGraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "LoginActivity";
    /**
     * Possible outcomes of CheckWebService, handed from doInBackground to onPostExecute to choose
     * which message or screen follows.
     */
    private final int CHECK_WRONGVERSION = 0;
    private final int CHECK_VALID = 1;
    private final int CHECK_DEVICEUNREGISTER = 2;
    private final int CHECK_INVALIDURL = 3;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mLoginBtn;
    private AlertDialog mDialog;
    private CustomSpinner mProfile;
    private Cursor mProfileCursor;
    private SessionManager mSession;

    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private LinearLayout mLoginPnl, mAzurePnl;

    /**
     * Defaults for account auto-locking; CheckWebService overwrites all three from the server's
     * settings once the service is valid.
     */
    private boolean mAutoBlockLogin = false;
    private int mAutoBlockLoginAttemp = 3;
    private int mAutoBlockLoginTimeout = 10;
    /**
     * Only ever incremented, in CheckLogin, so it counts failed logins for the lifetime of this
     * activity instance, across all login attempts.
     */
    private int mLoginAttemp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // All four permissions must already be granted before any database or UI set-up runs.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            initialiseAndStart();
        } else {
            // With any permission missing, the app's system settings page is opened and this
            // activity closes, so set-up runs only on a later launch once permissions are granted.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Computes a SHA digest of each signing certificate of this package and logs it
     * Base64-encoded; nothing in this class calls it.
     */
    public void GetHashCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), 0)));
            }
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    public void initialiseAndStart()
    {
        // ApplicationLibrary is created first because every later step reaches it through
        // getInstance().
        ApplicationLibrary.CreateLibrary(this);
        SysDatabase.InitialiseDatabase();
        mSession = new SessionManager(getApplicationContext());
        mProfile = (CustomSpinner) findViewById(R.id.profile);
        mProfile.showClearBtn(false);
        // Choosing another profile stores its ID in the session, re-initialises the per-app
        // Database after that change, and re-checks the new profile's web service.
        mProfile.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void OnItemSelect(View parentView, int selectedID)
            {
                mSession.setProfileID(selectedID);
                Database.InitialiseDatabase();
                getApplicationDetail();
            }
        });
        mLoginBtn = (Button) findViewById(R.id.btn_Login);
        mLoginBtn.setOnClickListener(this);
        mUsernameEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mLoginPnl = (LinearLayout) findViewById(R.id.pnl_login);
        mAzurePnl = (LinearLayout) findViewById(R.id.pnl_azurelogin);
        // One non-cancellable loading dialog is shared by the web-service check and the login
        // tasks, which hide or dismiss it when they finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(R.layout.loading_dialog);
        mDialog = builder.create();
        TextView textview = (TextView) findViewById(R.id.version);
        textview.setText(String.format("Version: %d", ApplicationLibrary.getInstance().getVersionCode(this)));
        // Guarantees at least one profile exists: if the stored profile ID is unknown, a default
        // profile with an empty web service URL is created and selected.
        if (!SysDatabase.getInstance().profile().profileExist(mSession.profileID())) {
            mSession.setProfileID(SysDatabase.getInstance().profile().create("brireLia", ""));
        }
        mProfileCursor = SysDatabase.getInstance().profile().getAll();
        mProfile.setSource(mProfileCursor, "ProfileName");
        mProfile.setSelection(mSession.profileID(), false);
        // Database is initialised only after the session's profile ID has been settled above.
        Database.InitialiseDatabase();
        // An existing session with a chosen site skips login entirely and goes straight to the
        // main screen.
        if (mSession.isLoggedIn() && mSession.isSiteSelected()) {
            Intent intent = new Intent(this, brirelia.class);
            startActivity(intent);
            mDialog.dismiss();
            finish();
        } else {
            // An empty web service URL cannot be checked, so the profile editor opens instead; a
            // fresh default profile always takes this branch.
            if (SysDatabase.getInstance().profile().getWebServiceURL(mSession.profileID()).equalsIgnoreCase(""))
                showProfileSetting(mSession.profileID());
            else
                getApplicationDetail();
        }
    }

    /**
     * The dialog is shown here and hidden in CheckWebService.onPostExecute; without a network only
     * a toast appears and no check runs.
     */
    public void getApplicationDetail() {
        if (ApplicationLibrary.getInstance().haveNetworkConnection()) {
            mDialog.show();
            new CheckWebService().execute();
        } else
            Toast.makeText(this, "No internet is available to authenticate with main system. Try again when internet connection is restored.", Toast.LENGTH_LONG).show();
    }

    public void showSetting(View view)
    {
        // Request code 23 makes onActivityResult reload the profile list when this screen returns.
        Intent intent = new Intent(this, ProfileListActivity.class);
        this.startActivityForResult(intent, 23);
    }

    public void showProfileSetting(int id)
    {
        Intent intent = new Intent(this, ProfileActivity.class);
        // Passed as a long under "_id"; also uses request code 23 so the profile list is refreshed
        // afterwards.
        intent.putExtra("_id", (long) id);
        this.startActivityForResult(intent, 23);
    }

    /**
     * Relies on CheckWebService having already stored the AD client and tenant IDs in the session,
     * since both are written into the config.
     */
    public void initialiseAzure()
    {
        // Builds an MSAL JSON configuration for single-account mode restricted to the
        // organisation's own tenant, and writes it to config.txt in external storage so MSAL can
        // read it from a file.
        File configFile = new File(ApplicationLibrary.getInstance().getExternalStorage(), "config.txt");
        try {
            FileWriter myWriter = new FileWriter(configFile);
            String content =
                    "{\n" + String.format("  \"client_id\" : \"%s\",\n", mSession.getADClientID()) +
                            "  \"authorization_user_agent\" : \"DEFAULT\",\n" +
                            String.format("  \"redirect_uri\" : \"msauth://com.brirelia/%s\",\n", "SwdnCZqDvkqfkZIYUmOAv1cgOXs%3D") +
                            "  \"account_mode\" : \"SINGLE\",\n" +
                            "  \"authorities\" : [\n" +
                            "    {\n" +
                            "      \"type\": \"AAD\",\n" +
                            "      \"audience\": {\n" +
                            "        \"type\": \"AzureADMyOrg\",\n" +
                            String.format("        \"tenant_id\": \"%s\"\n", mSession.getADTenantID()) +
                            "      }\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}";
            myWriter.write(content);
            myWriter.close();
        } catch (FileNotFoundException e) {
            // Write failures are only logged; the MSAL app is still created from whatever
            // config.txt then holds.
            Log.w(TAG, e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
        // MSAL creates the app asynchronously; the Azure panel becomes visible only after creation
        // succeeds, and any cached account is then checked.
        PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(), configFile, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                mSingleAccountApp = application;
                mAzurePnl.setVisibility(View.VISIBLE);
                loadAccount();
            }
            @Override
            public void onError(MsalException exception) {
                displayError(exception);
            }
        });
    }

    /**
     * Returns silently until the MSAL app exists, so calls before initialiseAzure completes do
     * nothing.
     */
    private void loadAccount() {
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                // A cached signed-in account lets login proceed without the interactive prompt:
                // its username goes straight to CheckLogin with the ADLOGIN marker in place of a
                // password.
                if (activeAccount != null)
                {
                    if (mSingleAccountApp == null) {
                        return;
                    }

                    new CheckLogin().execute(activeAccount.getUsername(), "ADLOGIN");
                }
            }
            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                if (currentAccount == null) {
                    // A null current account means the previous account was removed, which only
                    // produces a toast here.
                    performOperationOnSignOut();
                }
            }
            @Override
            public void onError(MsalException exception) {
                displayError(exception);
            }
        });
    }

    /**
     * Used by azureLogin; a successful interactive sign-in continues into callGraphAPI, an error
     * shows a toast, and a cancel only logs.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                Log.d(TAG, "Successfully authenticated");
                /* Call graph */
                callGraphAPI(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d(TAG, "Authentication failed: " + exception.toString());
                displayError(exception);
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
            }
        };
    }

    /**
     * Reads the signed-in user's own profile from Microsoft Graph and forwards it to the server
     * before logging in.
     */
    private void callGraphAPI(IAuthenticationResult authenticationResult) {
        final String accessToken = authenticationResult.getAccessToken();
        IGraphServiceClient graphClient =
                GraphServiceClient
                        .builder()
                        .authenticationProvider(new IAuthenticationProvider() {
                            @Override
                            public void authenticateRequest(IHttpRequest request) {
                                Log.d(TAG, "Authenticating request," + request.getRequestUrl());
                                // Each Graph request carries the MSAL access token captured above
                                // as a Bearer header.
                                request.addHeader("Authorization", "Bearer " + accessToken);
                            }
                        })
                        .buildClient();
        graphClient
                .me()
                .buildRequest()
                .get(new ICallback<User>() {
                    @Override
                    public void success(final User user) {
                        String m = "";
                        // Only the first business phone is sent; with none listed an empty string
                        // is used.
                        if (user.businessPhones != null && user.businessPhones.size() > 0)
                            m = user.businessPhones.get(0);
                        // Argument order matters: UpdateUserAndLogin maps these seven values by
                        // index onto updateUser's parameters.
                        new UpdateUserAndLogin().execute(user.userPrincipalName, user.givenName, user.surname, m, user.mobilePhone, user.mail, user.department);
                    }

                    @Override
                    public void failure(ClientException error) {
                        displayError(error);
                    }
                });
    }

    private void performOperationOnSignOut() {
        final String signOutText = "Signed Out.";
        Toast.makeText(getApplicationContext(), signOutText, Toast.LENGTH_SHORT).show();
    }

    private void displayError(final Exception exception) {
        Toast.makeText(this, exception.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing until initialiseAzure has created the MSAL app; otherwise starts interactive
     * sign-in for Constants.SCOPES.
     */
    public void azureLogin(View vy)
    {
        if (mSingleAccountApp == null) {
            return;
        }
        mSingleAccountApp.signIn(this, null, Constants.SCOPES, getAuthInteractiveCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 23: {
                // The cursor is reloaded because the profile screens may have added, renamed or
                // deleted profiles.
                mProfileCursor = SysDatabase.getInstance().profile().getAll();
                // The selected ID is read before setSource replaces the list, so the same profile
                // can be reselected if it still exists; otherwise the first profile is chosen.
                int i = mProfile.getSelectedItemId();
                mProfile.setSource(mProfileCursor, "ProfileName");
                if (SysDatabase.getInstance().profile().profileExist(i))
                    mProfile.setSelection(i, false);
                else
                    mProfile.setSelection(SysDatabase.getInstance().profile().getFirstProfileID());
                break;
            }
            case 3: {
                // Returning from SyncForm, started by CheckLogin with code 3, opens the main
                // screen regardless of resultCode.
                Intent intent2 = new Intent(this, brirelia.class);
                startActivity(intent2);
                mDialog.dismiss();
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == mLoginBtn) {
            if (ApplicationLibrary.getInstance().haveNetworkConnection()) {
                mDialog.show();
                // The typed username is saved to the session before authentication, so it is
                // stored even when the login fails.
                mSession.setUsername(mUsernameEdit.getText().toString());
                new CheckLogin().execute(mUsernameEdit.getText().toString(), mPasswordEdit.getText().toString());
            } else
                Toast.makeText(this, "No internet is available to authenticate with main system. Try again when internet connection is restored.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers or updates the Azure user on the server, then logs in with the ADLOGIN marker.
     */
    private class UpdateUserAndLogin extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String[] args) {
            WebService webService = new WebService();
            // The seventh updateUser argument is always an empty string and department moves to
            // eighth; for example a user with department "Ops" sends "", then "Ops".
            boolean result = webService.updateUser(args[0], args[1], args[2], args[3], args[4], args[5], "", args[6]);
            // The username is returned only on success; an empty string tells onPostExecute the
            // server could not be reached.
            if (result)
                return args[0];
            else
                return "";
        }

        @Override
        protected void onPostExecute(String username) {
            try {
                if (!username.equalsIgnoreCase(""))
                    new CheckLogin().execute(username, "ADLOGIN");
                else
                    Toast.makeText(LoginActivity.this, "Unable to connect to server. Check Web Service URL and try again.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.w("DEBUG", e.getMessage());
            }
        }
    }

    /**
     * Runs authentication for both login paths; args[0] is the username and args[1] is either the
     * password or the ADLOGIN marker.
     */
    private class CheckLogin extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String[] args) {
            WebService webService = new WebService();
            // Both Azure paths pass the ADLOGIN literal as the second argument, which sets the
            // AD-login flag in the session.
            mSession.setADLogin(args[1] == "ADLOGIN");
            String result = webService.authenticateUser(args[0], args[1]);
            try {
                // Failure counting runs only when the server enabled auto-blocking; a Success
                // value of 0 counts as a failed attempt.
                if (mAutoBlockLogin) {
                    JSONObject jObject = new JSONObject(result);
                    int resultCode = jObject.getInt("Success");
                    if (resultCode == 0) {
                        mLoginAttemp++;
                        // With the default limit of 3, the first two failures only count; the
                        // third makes mLoginAttemp 3, which reaches the limit and locks the
                        // account, and every later failure locks it again.
                        if (mLoginAttemp >= mAutoBlockLoginAttemp)
                            webService.LockAccount(args[0]);
                    }
                }
            } catch (Exception e) {
                // A response that is not JSON or lacks Success skips the counting but is still
                // returned for onPostExecute to handle.
                Log.w("DEBUG", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mDialog.hide();
                // Any JSON error in this method, such as a missing expected key, is caught below
                // and only logged, leaving the user on this screen.
                if (result != "") {
                    JSONObject jObject = new JSONObject(result);
                    int resultCode = jObject.getInt("Success");
                    if (resultCode == 1) {
                        mSession.setLogin(true);
                        mSession.setUserID(jObject.getInt("UserID"));
                        mSession.setContactName(jObject.getString("ContactName"));
                        mSession.setAccessSetting(jObject.getBoolean("TabletSetting"));
                        mSession.setOptionalSafetyCheck(jObject.getBoolean("OptionalSafetyCheck"));
                        // Company and technician IDs go to the profile's Database settings, while
                        // user details live in the session.
                        Database.getInstance().setting().setSetting("CompanyID", jObject.getInt("CompanyID"));
                        Database.getInstance().setting().setSetting("TechnicianID", jObject.getInt("CompanyContactID"));
                        // With SyncAllSite, site 0 is stored as the default and the site is marked
                        // selected, so a data sync starts at once; code 3 brings control back to
                        // onActivityResult.
                        if (jObject.getBoolean("SyncAllSite")) {
                            Database.getInstance().setting().setSetting("DefaultSiteID", (long) 0);
                            mSession.setSiteSelected(true);
                            Intent intent = new Intent(LoginActivity.this, SyncForm.class);
                            startActivityForResult(intent, 3);
                        } else {
                            // Otherwise the user must pick a site first, and this activity
                            // finishes rather than waiting for a result.
                            Intent intent = new Intent(LoginActivity.this, SiteSelectionActivity.class);
                            startActivity(intent);
                            mDialog.dismiss();
                            finish();
                        }
                    } else {
                        String resultInfo = jObject.getString("ErrorMessage");
                        // Once the failure count has reached the limit, the server's message is
                        // replaced with the lock notice; with the default timeout of 10 it reads
                        // "after 10 minutes".
                        if (mAutoBlockLogin)
                            if (mLoginAttemp >= mAutoBlockLoginAttemp)
                                resultInfo = String.format("This account has been locked. Please try again after %d minutes or contact system administrator to unlock account.", mAutoBlockLoginTimeout);
                        Toast.makeText(LoginActivity.this, resultInfo, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(LoginActivity.this, "Unable to connect to server. Check Web Service URL and try again.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.w("DEBUG", e.getMessage());
            }
        }
    }

    /**
     * Confirms the profile's web service is reachable, compatible and knows this device, and on
     * success copies its settings into the session and this activity.
     */
    private class CheckWebService extends AsyncTask<String, String, Integer>
    {

        @Override
        protected Integer doInBackground(String[] args) {
            // Starts as CHECK_INVALIDURL so an empty response, a missing or empty Version, or any
            // exception all end as an invalid URL.
            int result = CHECK_INVALIDURL;
            try {
                WebService webService = new WebService();
                String appSetting = webService.getAppSetting();
                if (appSetting != "")
                {
                    JSONObject jsonObject = new JSONObject(appSetting);
                    if (jsonObject.has("Version")) {
                        String versionStr = jsonObject.getString("Version");
                        if (versionStr != "") {
                            // The version must equal 7.9.0, ignoring case; for example a server
                            // reporting 7.9.1 yields CHECK_WRONGVERSION.
                            if (versionStr.compareToIgnoreCase("7.9.0") == 0) {
                                // Settings are copied only for a registered device; an
                                // unregistered one keeps the previous session values.
                                if (webService.checkDeviceRegistered()) {
                                    mSession.setADAuthentication(jsonObject.getBoolean("ADAuthenticaton"));
                                    mSession.setADType(jsonObject.getInt("ADType"));
                                    mSession.setADClientID(jsonObject.getString("ClientID"));
                                    mSession.setADTenantID(jsonObject.getString("TenantID"));
                                    mSession.setDisableStandardLogin(jsonObject.getBoolean("DisableStandardLogin"));
                                    mAutoBlockLogin = jsonObject.getBoolean("AutoBlockLogin");
                                    mAutoBlockLoginAttemp = jsonObject.getInt("AutoBlockLoginAttemp");
                                    mAutoBlockLoginTimeout = jsonObject.getInt("AutoBlockLoginTime");
                                    result = CHECK_VALID;
                                } else
                                    result = CHECK_DEVICEUNREGISTER;
                            } else
                                result = CHECK_WRONGVERSION;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("DEBUG", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Hidden before branching because every outcome either shows a toast or opens another
            // screen.
            mDialog.hide();
            if (result == CHECK_VALID) {
                // When AD authentication is off or uses another type, only the standard login
                // panel as laid out is offered.
                if (mSession.getADAuthentication())
                {
                    // AD type 3 is Azure AD authentication
                    if (mSession.getADType() == 3) {
                        initialiseAzure();
                        // Standard login may be hidden so Azure sign-in is the only option.
                        if (mSession.getDisableStandardLogin())
                            mLoginPnl.setVisibility(View.GONE);
                        else
                            mLoginPnl.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                if (result == CHECK_WRONGVERSION) {
                    Toast.makeText(LoginActivity.this, String.format("Current web service is not compatible. Web service version %s is required.", "7.9.0"), Toast.LENGTH_LONG).show();
                } else if (result == CHECK_DEVICEUNREGISTER) {
                    // An unregistered device opens the profile editor and shows the device ID,
                    // which must be registered on the server before retrying.
                    showProfileSetting(mSession.profileID());
                    Toast.makeText(LoginActivity.this, String.format("Device is not registered.\nRegister device %s with brireLia and try again.", ApplicationLibrary.getInstance().getDeviceID()), Toast.LENGTH_LONG).show();
                } else {
                    // Invalid URL and unreadable responses both send the user back to the profile
                    // editor to correct the web service URL.
                    showProfileSetting(mSession.profileID());
                    Toast.makeText(LoginActivity.this, "Can not retrieve web service version. Please verify web service URL and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

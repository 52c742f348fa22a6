/*
 * Runs the app's home screen: it applies the orientation setting, shows the contact name and
 * version code, and builds a grid of feature tiles from settings and session rights, each opening
 * its own screen. On Wi-Fi it checks a web service for a newer build and, if the user agrees,
 * downloads it and installs it only when its package name and signatures match the installed app.
 * When the session uses AD login it creates an MSAL single-account client, which logout later uses
 * to sign out. Logout first runs an upload-only sync when a network is available, and clears the
 * session only after that sync returns successfully.
 */
package com.brirelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brirelia.adapter.IconAdapter;
import com.brirelia.database.Database;
import com.brirelia.database.SysDatabase;
import com.brirelia.form.AssetList;
import com.brirelia.form.InventoryList;
import com.brirelia.form.JobList;
import com.brirelia.form.PettyCashList;
import com.brirelia.form.SettingForm;
import com.brirelia.form.SurveyJob;
import com.brirelia.form.SyncForm;
import com.brirelia.object.MenuItem;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public class brirelia extends Activity
{

	private final static String TAG = "brirelia";
	
	// MENU
	private final static int MENU_ASSET = 0;
	private final static int MENU_JOB = 1;
	private final static int MENU_SURVEY = 2;
	private final static int MENU_INVENTORY = 3;
	private final static int MENU_PETTYCASH = 4;
	private final static int MENU_SETTING = 5;
	private final static int MENU_UPLOAD = 6;
	
	/**
	 * Session state read for the title, the settings tile and AD login, and reset by clearSession.
	 */
	private SessionManager mSession;
	/**
	 * Set asynchronously by the MSAL creation callback, so it stays null until that callback fires
	 * and is still null if creation failed.
	 */
	private ISingleAccountPublicClientApplication mSingleAccountApp;
    /**
     * Tile list shared by setupMenu and the grid's click listener: a position in the grid is an
     * index into this vector, which maps it back to a MENU_ constant.
     */
    private Vector<MenuItem> mMenus = new Vector<MenuItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

		// Orientation is locked by default; OrientationType 1 (also the default) means portrait
		// and any other value means landscape.
		if(Database.getInstance().setting().getBoolean("OrientationLock", true))
		{
			if(Database.getInstance().setting().getInt("OrientationType", 1) == 1)	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Permitting everything stops StrictMode from flagging disk or network work done on the UI
		// thread, such as the synchronous WebService calls in autoUpdate and onActivityResult.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);	
		
		mSession = new SessionManager(brirelia.this);

        ((TextView)findViewById(R.id.title)).setText(mSession.getContactName());
        ((TextView)findViewById(R.id.version)).setText(String.format("V %d", ApplicationLibrary.getInstance().getVersionCode(this)));

        setupMenu();

        GridView grid = (GridView) findViewById(R.id.gridview);

        grid.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The switch goes by the tile's ID, not its position, because hidden tiles shift
                // positions; with the asset tile hidden, position 0 holds JOB.
                switch(mMenus.elementAt(position).getID())
                {
                    case MENU_ASSET:
                        openAsset();
                        break;
                    case MENU_JOB:
                        openJob();
                        break;
                    case MENU_SURVEY:
                        openSurvey();
                        break;
                    case MENU_INVENTORY:
                        openInventory();
                        break;
                    case MENU_PETTYCASH:
                        openPettyCash();
                        break;
                    case MENU_SETTING:
                        openSetting();
                        break;
                    case MENU_UPLOAD:
                        upload();
                        break;
                }
            }
        });
		
        // add buttons to tool bar
        LinearLayout t = (LinearLayout) findViewById(R.id.toolbar);
        
        Button button;
        
        button = new Button(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_map, 0, 0, 0);

        button.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
				// Formatted with Locale.US so each coordinate in the geo URI always uses a decimal
				// point, whatever the device locale.
				String geoUri = String.format(Locale.US, "geo:%f,%f", ApplicationLibrary.getInstance().getLatitude(), ApplicationLibrary.getInstance().getLongitude());

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
				startActivity(intent);
            }
        });
        
       	// Index 0 puts the map button first in the toolbar, ahead of any views the layout already
       	// holds.
       	t.addView(button, 0);
        MainLibrary.AdjustToolbarButton(button);
		
        refreshSiteDetail();
        
        autoUpdate();

		// The MSAL client is only created for AD sessions; clearSession checks the same flag
		// before using it.
		if(mSession.getADLogin())
		{
			initialiseAzure();
		}

	}
	
	public void initialiseAzure()
	{
		// The MSAL configuration is read from config.txt in the app's external storage folder, so
		// creation reports an error through displayError if that file is missing or invalid.
		File configFile = new File(ApplicationLibrary.getInstance().getExternalStorage(), "config.txt");

		PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(),
				configFile,
				new IPublicClientApplication.ISingleAccountApplicationCreatedListener()
				{
					@Override
					public void onCreated(ISingleAccountPublicClientApplication application)
					{
						mSingleAccountApp = application;
					}

					@Override
					public void onError(MsalException exception)
					{
						displayError(exception);
					}
				});
	}

	private void displayError(final Exception exception)
	{
		Toast.makeText(this, exception.toString(), Toast.LENGTH_LONG).show();
	}

    public void refreshSiteDetail()
    {
    	// A DefaultSiteID of 0 stands for no single site, so the title reads All Sites and the
    	// address is blank.
    	int siteID = Database.getInstance().setting().getInt("DefaultSiteID", 0);
    	
    	TextView viewSite = (TextView) findViewById(R.id.sitename_title);
    	
    	if(viewSite != null)
    	{
    		if(siteID == 0)
    		{
    			viewSite.setText("All Sites");
    			
    			// The switch-site button is hidden here only for the all-sites case; this method
    			// never makes it visible again.
    			Button buttonSwitchSite = (Button) findViewById(R.id.switchsite_btn);
    			
    			if(buttonSwitchSite != null)
    			{
    				buttonSwitchSite.setVisibility(View.GONE);
    			}
    		}
    		else
    		{
    			viewSite.setText(Database.getInstance().site().getSiteName(siteID));
    		}
    	}

    	TextView viewSiteAddress = (TextView) findViewById(R.id.address_title);
    	
    	if(viewSiteAddress != null)
    	{
    		if(siteID == 0)
    		{
    			viewSiteAddress.setText("");
    		}
    		else
    		{
    			viewSiteAddress.setText(Database.getInstance().site().getAddress(siteID));
    		}
    	}
    }

	public void showUserPopup(View v)
	{
		android.widget.PopupMenu popup = new android.widget.PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.user_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(android.view.MenuItem menuItem)
			{
				// Only the logout item is handled; returning false for any other item leaves it to
				// the default handling.
				switch(menuItem.getItemId())
				{
					case R.id.logout_menu:
					{
						logout(v);
						return true;
					}
					default:
					{
						return false;
					}
				}
			}
		});

		popup.show();
	}
	
	private void autoUpdate()
	{
		// The update check runs only on Wi-Fi and only when the profile has a web service URL that
		// is neither empty nor the literal address in the check.
		if(ApplicationLibrary.getInstance().haveWiFiConnection())
		{
			String webServiceURL = SysDatabase.getInstance().profile().getWebServiceURL(mSession.profileID());

			if(!"".equals(webServiceURL) && !"http://www.yourdomain.com.au/FmxService/FmxService.asmx".equals(webServiceURL))
			{
				final WebService ws = new WebService();
	
				final String newAppVersion = ws.GetAppVersion();
	
				// Dots are removed so the server's version string can be compared with the integer
				// version code as text: "1.2.3" becomes "123" and matches version code 123. Any
				// mismatch prompts, including a server version lower than the installed one.
				String newAppVersionCode = newAppVersion.replaceAll("\\.", "");
	
				if(!newAppVersionCode.equalsIgnoreCase("") && !newAppVersionCode.equalsIgnoreCase(String.format("%s", ApplicationLibrary.getInstance().getVersionCode(this))))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("brireLia requires an update. Click OK to update now?")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
		        	{
		                public void onClick(DialogInterface dialog, int id)
		                {
		                	File updatesFolder = new File(ApplicationLibrary.getInstance().getExternalStorage(), "app");
		                	
							if(!updatesFolder.exists())
							{
								updatesFolder.mkdirs();
							}

					        File outputFile = new File(updatesFolder, "brirelia.apk");
	
					        // Any earlier download is removed first so a stale file can't be
					        // installed if the new download fails.
					        if(outputFile.exists())
					        {
					        	outputFile.delete();
					        }
		        	    	
					    	// The file is installed only if the download succeeds and the archive
					    	// passes isOwnPackageArchive; otherwise the user sees "Update failed".
					    	if(ws.getAppFile(outputFile) && isOwnPackageArchive(outputFile))
					    	{
				            	Intent intent = new Intent(Intent.ACTION_VIEW);
								if(Build.VERSION.SDK_INT >= 24){
									Uri apkURI = FileProvider.getUriForFile(
											getApplicationContext(),
											getPackageName() + ".provider", outputFile);
									intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								else{
									intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
								}
				            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            	startActivity(intent);
	
					    	}
					    	else
					    	{
								ApplicationLibrary.getInstance().showMessage(brirelia.this, "Update failed");
					    	}
		                }
		        	})
		            .setNegativeButton("Remind Later", new DialogInterface.OnClickListener()
		        	{
		                public void onClick(DialogInterface dialog, int id)
		                {
		                   // User cancelled the dialog
		                }
		        	});
					// Create the AlertDialog object and show it
					builder.create().show();
				}
			}
		}
	}
	
	/**
	 * Returns true only when the archive parses, has this app's package name and carries the same
	 * set of signatures as the installed package. Sets are compared, so order does not matter, but
	 * an extra or missing signature on either side makes the result false.
	 */
	private boolean isOwnPackageArchive(File apk)
	{
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);

		if(archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0)
		{
			return false;
		}

		try
		{
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

			if(installed.signatures == null || installed.signatures.length == 0)
			{
				return false;
			}

			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Rebuilds the tiles from scratch each call; clearing first prevents duplicates when onResume
	 * calls it again after onCreate. Each tile is shown by default, except the settings tile,
	 * which depends on the session's access right.
	 */
	public void setupMenu()
	{
		mMenus.clear();

		if(Database.getInstance().setting().getBoolean("ShowAssetMenu", true))
			mMenus.add(new MenuItem(MENU_ASSET, "ASSET", R.drawable.icon_asset));

		if(Database.getInstance().setting().getBoolean("ShowJobMenu", true))
			mMenus.add(new MenuItem(MENU_JOB, "JOB", R.drawable.icon_job));

		if(Database.getInstance().setting().getBoolean("ShowSurveyMenu", true))
			mMenus.add(new MenuItem(MENU_SURVEY, "SURVEY", R.drawable.icon_survey));

		if(Database.getInstance().setting().getBoolean("ShowInventoryMenu", true))
			mMenus.add(new MenuItem(MENU_INVENTORY, "INVENTORY", R.drawable.icon_inventory));

		if(Database.getInstance().setting().getBoolean("ShowPettyCashMenu", true))
			mMenus.add(new MenuItem(MENU_PETTYCASH, "PETTY CASH", R.drawable.icon_pettycash));

		if(mSession.getAccessSetting())
			mMenus.add(new MenuItem(MENU_SETTING, "SETTINGS", R.drawable.menu_setting));

		if(Database.getInstance().setting().getBoolean("ShowUploadMenu", true))
			mMenus.add(new MenuItem(MENU_UPLOAD, "UPLOAD", R.drawable.menu_upload));

		GridView grid = (GridView) findViewById(R.id.gridview);
		
		// A new adapter is set each time so the grid reflects the rebuilt list.
		grid.setAdapter(new IconAdapter(mMenus));
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();

		// Location monitoring starts on each resume and is stopped in onDestroy; the map button
		// reads the position it provides.
		ApplicationLibrary.getInstance().startLocationMonitoring(true);
		
    	// Re-running these on resume picks up changes made in the settings or site screens opened
    	// from here.
    	setupMenu();
    	
        refreshSiteDetail();
    }
    
    @Override
	public void onPause()
    {
		super.onPause();
	} 
    
    private void openSetting()
	{
		Intent intent = new Intent(this, SettingForm.class);
		startActivity(intent);
	}
	
	private void openAsset()
	{
		Intent intent = new Intent(this, AssetList.class);
		startActivity(intent);
	}
	
	private void openSurvey()
	{
		Intent intent = new Intent(this, SurveyJob.class);
		startActivity(intent);
	}
	
	private void openJob()
	{
		Intent intent = new Intent(this, JobList.class);
		startActivity(intent);
	}
	
	private void openInventory()
	{
		Intent intent = new Intent(this, InventoryList.class);
		startActivity(intent);
	}

	private void openPettyCash()
	{
		Intent intent = new Intent(this, PettyCashList.class);
		startActivity(intent);
	}

	private void upload()
	{
		Intent intentSync = new Intent(this, SyncForm.class);
		intentSync.putExtra("SyncUploadOnly", true);
		// Request code 3 is not handled in onActivityResult, so nothing follows this upload.
		startActivityForResult(intentSync, 3);
	}

	public void logout(View v)
	{
		// With a network, logout waits for the upload-only sync (request 19) and finishes in
		// onActivityResult; without one, the user is warned and the session is cleared at once
		// with nothing uploaded.
		if(ApplicationLibrary.getInstance().haveNetworkConnection())
		{
			Intent intentSync = new Intent(this, SyncForm.class);
			intentSync.putExtra("SyncUploadOnly", true);
			startActivityForResult(intentSync, 19);
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.title_warning);
			alert.setMessage(Html.fromHtml("<font color='red'>No internet is available to upload data. Upload of data will be performed on next Sign in on this tablet.</font>"));

			alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();

					clearSession();
				}
			});

			alert.show();
		}
	}

	public void clearSession()
	{
		// For AD sessions the local session is reset only inside the sign-out callback, so a
		// sign-out error leaves the user logged in with the error shown. If the MSAL client was
		// never created, the local reset runs straight away.
		if(mSession.getADLogin() && mSingleAccountApp != null)
		{
			mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
				public void onSignOut()
				{
					mSession.setLogin(false);
					mSession.setSiteSelected(false);

					mSession.setContactName("");

					finish();
				}
				@Override
				public void onError(MsalException exception){
					displayError(exception);
				}
			});
		}
		else
		{
			mSession.setLogin(false);

			mSession.setSiteSelected(false);

			mSession.setContactName("");

			finish();
		}
	}

	public void switchsite(View v)
	{
		if(ApplicationLibrary.getInstance().haveNetworkConnection())
		{
			Intent intent = new Intent(this, SiteSelectionActivity.class);

			intent.putExtra("SwitchSite", true);

			startActivity(intent);
		}
		else
		{
			ApplicationLibrary.getInstance().showMessage(this, "Can not switch site, no internet is available.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		// The web service logout call is made whatever the sync result, but the local session is
		// cleared only when the sync returns RESULT_OK.
		case 19:
			{
				WebService ws = new WebService();
				
				ws.Logout(mSession.getUserID());

				if(resultCode == Activity.RESULT_OK)
				{
					clearSession();				
				}
			}
			break;
		}
	}
	
    @Override
    protected void onDestroy()
    {
    	// Stops the monitoring started in onResume and closes the shared database before the
    	// activity is torn down.
    	ApplicationLibrary.getInstance().stopLocationMonitoring();

    	Database.getInstance().close();

    	super.onDestroy();
    }
}

/*
 * Builds a settings screen that loads dozens of stored preferences into checkboxes, radio buttons,
 * text fields and three spinners, and writes them back through Database.getInstance().setting(). A
 * ListView of ten section names sits beside a CustomViewFlipper with one page per section. Tapping
 * a name or swiping sideways moves both, and menu.selected is the index they share. Every button
 * click first saves the whole form and then does that button's action: close with RESULT_OK, open
 * SyncForm in one of three modes, start or stop fmxService, or upload the database file on a
 * background task. The company spinner feeds the technician spinner, so its source and listener
 * are set up before stored selections are restored.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.WebService;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.fmxService;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;
import com.brirelia.widget.OnItemSelectedListener;

/**
 * The activity is the click listener for every button and the gesture listener for its own
 * detector, so a single onClick and a single onFling serve the whole screen.
 */
public class SettingForm extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * mSaveBtn is the shared title bar button with new text. All six buttons route to onClick,
	 * which compares the clicked view against these fields to pick the action.
	 */
	private Button mSaveBtn, mSyncBtn, mImportAssetBtn, mServiceBtn, mSyncAssetBtn, mSupportBtn;

	/**
	 * Each spinner shows one column of a managed cursor. All three are disabled in onCreate, yet
	 * their selected IDs are still written on every click.
	 */
	private CustomSpinner mCompany, mTechnician, mSite;
	/**
	 * Each checkbox mirrors one boolean setting, read in onCreate with a default and written in
	 * onClick. The keys mostly match the field names, with a few exceptions: mShowAssetRoom uses
	 * "ShowAssetLevelRoom", mShowDefectRiskResidual uses "ShowRiskResidual" and mShowAssetNo uses
	 * "ShowAssetNumber". Load and save must use the same key.
	 */
	private CheckBox mDownloadDocument, mDownloadDocumentViaWifi, mDownloadPhoto, mDownloadPhotoViaWifi, mLockOrientation, mSyncByTechnician,
			mSaveSite, mSaveBuilding, mSaveLevel, mSaveRoom, mShowAssetMenu, mShowJobMenu, mSplitAsset, mSaveAssetType, mSaveAssetSystem,
			mSaveAssetCondition, mSaveAssetBarcode, mSaveLocation, mSaveManufacturer, mShowSurveyMenu, mShowInventoryMenu, mShowPettyCashMenu,
			mShowUploadMenu, mShowDefectLevel, mShowDefectRoom, mShowDefectAsset, mShowDefectRisk, mShowDefectRiskResidual, mShowDefectCompletedDate,
			mShowDefectCost, mShowDefectHour, mShowDefectReqiuredYear, mShowDefectCharge, mShowDefectCause, mShowDefectSize, mShowDefectCategory,
			mShowDefectCostItem, mShowDefectPermit, mEditDownloadJob, mDefectRequirePhoto, mFilterAssetType, mAssetLocationFilter,
			mShowLocationOnJobList, mShowQTYPanelOnAssetList, mShowAssetBarcode, mShowAssetQuantity, mShowAssetSystem, mShowAssetType,
			mShowAssetCondition, mShowAssetSite, mShowAssetBuilding, mShowAssetLevel, mShowAssetRoom, mShowAssetLocation, mShowAssetManufacturer,
			mShowAssetRegistrationNo, mShowAssetSerialNo, mShowAssetRating, mShowAssetModelNo, mShowAssetSize, mShowAssetNo,
			mShowAssetReplacementPrice, mShowAssetExpectedLifeYears, mShowAssetInstallationDate, mShowAssetObsoleteDate, mShowJobDesc,
			mShowJobWorkDone, mShowJobFunction, mShowJobType, mShowJobPriority, mShowJobServiceType, mShowJobControlledBy, mShowJobReceivedDate,
			mShowJobRequiredDate, mShowJobCallerName, mShowJobCallerPhone, mShowJobSite, mShowJobBuilding, mShowJobLevel, mShowJobRoom,
			mShowJobLocation, mShowJobResponseRequired, mShowJobRespnseReceived, mShowJobClient, mShowJobIssuedToCompany, mShowJobTechnician,
			mShowJobPurchaseContract, mShowJobEstimatedCost, mShowJobRequiredHours, mShowJobPaymentType, mShowJobStartDate, mShowJobCompleted,
			mShowJobAttributeTab, mShowJobLabourTab, mShowJobInventoryTab, mShowJobPettyCashTab, mShowJobDocumentTab, mShowJobCommentTab;

	/**
	 * Portrait checked is stored as OrientationType 1 and anything else as 2. On load, only the
	 * value 1 selects portrait; every other value selects landscape.
	 */
	private RadioButton mOrientationPortraint, mOrientationLandscape;

	/**
	 * These fields are written back as the raw entered text with no parsing. SyncDays and
	 * GridVisibleHeight are read with getInt, while ImageSize and DefaultMarkUp are read as
	 * strings.
	 */
	private EditText mSyncDay, mImageSize, mMarkup, mGridVisibleHeight;

	/**
	 * The list position is passed straight to setDisplayedChild, so this order must match the
	 * order of the child pages in R.id.tabview. Adding or reordering an entry means changing the
	 * layout the same way.
	 */
	private static final String[] MENUS = new String[] { "Web Service", "Detail", "Sync", "Camera", "Notification", "Display", "Job Display",
			"General", "Import", "Support" };
	/**
	 * Holds the selected index that the menu click listener, onFling and changeView all read and
	 * change.
	 */
	private MenuAdapter menu;

	/**
	 * Fed from dispatchTouchEvent rather than attached to a view, so swipes are seen over the
	 * whole screen.
	 */
	private GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before any findViewById call below, or those calls return
		// null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// Orientation lock defaults to on and type 1 (portrait), so a fresh install starts locked
		// to portrait. The lock is applied only here, when the activity is created. Saving a new
		// choice has no effect on this screen until it is created again.
		if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
			if (Database.getInstance().setting().getInt("OrientationType", 1) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		TextView lblCaption = (TextView) findViewById(R.id.title);
		lblCaption.setText("SETTING");

		// The title bar's back button is reused as Save. Clicking it goes through the same onClick
		// that saves everything and then calls finish.
		mSaveBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("Save");
		mSaveBtn.setOnClickListener(this);

		ListView lstMenu = (ListView) findViewById(R.id.menu);
		menu = new MenuAdapter(MENUS);
		lstMenu.setAdapter(menu);
		lstMenu.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looked up on each tap rather than cached. Its displayed page is kept in step
				// with menu.selected.
				CustomViewFlipper inner = (CustomViewFlipper) findViewById(R.id.tabview);

				// Tapping the section already shown does nothing, so no animation replays and
				// nothing is redrawn.
				if (position != menu.selected) {
					// The slide direction follows the index change. For example, going from
					// section 2 to section 5 slides the new page in from the right; going from 5
					// to 2 slides it in from the left.
					if (position > menu.selected) {
						inner.setInAnimation(MainLibrary.inFromRightAnimation());
						inner.setOutAnimation(MainLibrary.outToLeftAnimation());
					} else {
						inner.setInAnimation(MainLibrary.inFromLeftAnimation());
						inner.setOutAnimation(MainLibrary.outToRightAnimation());
					}

					// Update the shared index before redrawing the list below, so the redraw sees
					// the new value.
					menu.selected = position;
					inner.setDisplayedChild(position);

					((ListView) findViewById(R.id.menu)).invalidateViews();
				}
			}
		});

		mSyncBtn = (Button) findViewById(R.id.btn_sync);
		mSyncBtn.setOnClickListener(this);

		mImportAssetBtn = (Button) findViewById(R.id.btn_importasset);
		mImportAssetBtn.setOnClickListener(this);

		mSupportBtn = (Button) findViewById(R.id.btn_support);
		mSupportBtn.setOnClickListener(this);

		mSyncAssetBtn = (Button) findViewById(R.id.btn_syncasset);
		mSyncAssetBtn.setOnClickListener(this);

		// Shows the ID that the Support upload also sends as its first argument.
		TextView txtDeviceCode = (TextView) findViewById(R.id.devicecode);
		txtDeviceCode.setText(ApplicationLibrary.getInstance().getDeviceID());

		// Company, technician and site are displayed for reference but cannot be changed here.
		// onClick still stores whatever item each spinner holds.
		mCompany = (CustomSpinner) findViewById(R.id.company);
		mCompany.setEnabled(false);
		mTechnician = (CustomSpinner) findViewById(R.id.technician);
		mTechnician.setEnabled(false);
		mSite = (CustomSpinner) findViewById(R.id.site);
		mSite.setEnabled(false);

		mDownloadDocument = (CheckBox) findViewById(R.id.downloaddocument);
		mDownloadDocumentViaWifi = (CheckBox) findViewById(R.id.downloaddocumentviawifi);
		mDownloadPhoto = (CheckBox) findViewById(R.id.downloadphoto);
		mDownloadPhotoViaWifi = (CheckBox) findViewById(R.id.downloadphotoviawifi);

		mLockOrientation = (CheckBox) findViewById(R.id.lockorientation);
		mOrientationPortraint = (RadioButton) findViewById(R.id.orientationportrait);
		mOrientationLandscape = (RadioButton) findViewById(R.id.orientationlandscape);

		mImageSize = (EditText) findViewById(R.id.imagesize);

		mSyncByTechnician = (CheckBox) findViewById(R.id.syncbytechnician);
		mSyncDay = (EditText) findViewById(R.id.syncday);

		mSaveSite = (CheckBox) findViewById(R.id.save_site);
		mSaveBuilding = (CheckBox) findViewById(R.id.save_building);
		mSaveLevel = (CheckBox) findViewById(R.id.save_level);
		mSaveRoom = (CheckBox) findViewById(R.id.save_room);
		mSaveAssetType = (CheckBox) findViewById(R.id.save_assettype);
		mSaveAssetSystem = (CheckBox) findViewById(R.id.save_assetsystem);
		mSaveAssetCondition = (CheckBox) findViewById(R.id.save_assetcondition);
		mSaveAssetBarcode = (CheckBox) findViewById(R.id.save_barcode);
		mSaveLocation = (CheckBox) findViewById(R.id.save_location);
		mSaveManufacturer = (CheckBox) findViewById(R.id.save_manufacturer);

		mShowAssetMenu = (CheckBox) findViewById(R.id.show_assetmenu);
		mShowJobMenu = (CheckBox) findViewById(R.id.show_jobmenu);
		mShowSurveyMenu = (CheckBox) findViewById(R.id.show_surveymenu);
		mShowInventoryMenu = (CheckBox) findViewById(R.id.show_inventorymenu);
		mShowPettyCashMenu = (CheckBox) findViewById(R.id.show_pettycashmenu);
		mShowUploadMenu = (CheckBox) findViewById(R.id.show_uploadmenu);

		mShowDefectLevel = (CheckBox) findViewById(R.id.show_defectlevel);
		mShowDefectRoom = (CheckBox) findViewById(R.id.show_defectroom);
		mShowDefectAsset = (CheckBox) findViewById(R.id.show_defectasset);
		mShowDefectRisk = (CheckBox) findViewById(R.id.show_defectrisk);
		mShowDefectRiskResidual = (CheckBox) findViewById(R.id.show_defectresidualrisk);
		mShowDefectCompletedDate = (CheckBox) findViewById(R.id.show_defectcompleteddate);
		mShowDefectCost = (CheckBox) findViewById(R.id.show_defectcost);
		mShowDefectHour = (CheckBox) findViewById(R.id.show_defecthour);
		mShowDefectReqiuredYear = (CheckBox) findViewById(R.id.show_defectrequiredyear);
		mShowDefectCharge = (CheckBox) findViewById(R.id.show_defectchargerequired);
		mShowDefectCause = (CheckBox) findViewById(R.id.show_defectcause);
		mShowDefectSize = (CheckBox) findViewById(R.id.show_defectsize);
		mShowDefectCategory = (CheckBox) findViewById(R.id.show_defectcategory);
		mShowDefectCostItem = (CheckBox) findViewById(R.id.show_defectcostitem);
		mShowDefectPermit = (CheckBox) findViewById(R.id.show_defectpermit);
		mEditDownloadJob = (CheckBox) findViewById(R.id.edit_job);

		mDefectRequirePhoto = (CheckBox) findViewById(R.id.defect_requirephoto);

		mFilterAssetType = (CheckBox) findViewById(R.id.assettype_filter);
		mAssetLocationFilter = (CheckBox) findViewById(R.id.asset_locationfilter);

		mSplitAsset = (CheckBox) findViewById(R.id.asset_split);

		mMarkup = (EditText) findViewById(R.id.markupPercent);

		mGridVisibleHeight = (EditText) findViewById(R.id.gridvisibleheight);

		mShowLocationOnJobList = (CheckBox) findViewById(R.id.showlocationonjoblist);

		mShowQTYPanelOnAssetList = (CheckBox) findViewById(R.id.showqtypanelonassetlist);

		mShowAssetBarcode = (CheckBox) findViewById(R.id.show_assetbarcode);
		mShowAssetQuantity = (CheckBox) findViewById(R.id.show_assetquantity);
		mShowAssetSystem = (CheckBox) findViewById(R.id.show_assetsystem);
		mShowAssetType = (CheckBox) findViewById(R.id.show_assettype);
		mShowAssetCondition = (CheckBox) findViewById(R.id.show_assetcondition);
		mShowAssetSite = (CheckBox) findViewById(R.id.show_assetsite);
		mShowAssetBuilding = (CheckBox) findViewById(R.id.show_assetbuilding);
		mShowAssetLevel = (CheckBox) findViewById(R.id.show_assetlevel);
		mShowAssetRoom = (CheckBox) findViewById(R.id.show_assetroom);
		mShowAssetLocation = (CheckBox) findViewById(R.id.show_assetlocation);
		mShowAssetManufacturer = (CheckBox) findViewById(R.id.show_assetmanufacturer);
		mShowAssetRegistrationNo = (CheckBox) findViewById(R.id.show_assetregistrationno);
		mShowAssetSerialNo = (CheckBox) findViewById(R.id.show_assetserialno);
		mShowAssetRating = (CheckBox) findViewById(R.id.show_assetrating);
		mShowAssetModelNo = (CheckBox) findViewById(R.id.show_assetmodelnumber);
		mShowAssetSize = (CheckBox) findViewById(R.id.show_assetsize);
		mShowAssetNo = (CheckBox) findViewById(R.id.show_assetno);
		mShowAssetReplacementPrice = (CheckBox) findViewById(R.id.show_assetreplacementprice);
		mShowAssetExpectedLifeYears = (CheckBox) findViewById(R.id.show_assetexpectedlifeyears);
		mShowAssetInstallationDate = (CheckBox) findViewById(R.id.show_assetinstallationdate);
		mShowAssetObsoleteDate = (CheckBox) findViewById(R.id.show_assetobsoletedate);

		mShowJobDesc = (CheckBox) findViewById(R.id.show_job_description);
		mShowJobWorkDone = (CheckBox) findViewById(R.id.show_job_workdone);
		mShowJobFunction = (CheckBox) findViewById(R.id.show_job_function);
		mShowJobType = (CheckBox) findViewById(R.id.show_job_type);
		mShowJobPriority = (CheckBox) findViewById(R.id.show_job_priority);
		mShowJobServiceType = (CheckBox) findViewById(R.id.show_job_servicetype);
		mShowJobControlledBy = (CheckBox) findViewById(R.id.show_job_controlledby);
		mShowJobReceivedDate = (CheckBox) findViewById(R.id.show_job_receiveddate);
		mShowJobRequiredDate = (CheckBox) findViewById(R.id.show_job_requireddate);

		mShowJobCallerName = (CheckBox) findViewById(R.id.show_job_callername);
		mShowJobCallerPhone = (CheckBox) findViewById(R.id.show_job_callerphone);

		mShowJobSite = (CheckBox) findViewById(R.id.show_job_site);
		mShowJobBuilding = (CheckBox) findViewById(R.id.show_job_building);
		mShowJobLevel = (CheckBox) findViewById(R.id.show_job_level);
		mShowJobRoom = (CheckBox) findViewById(R.id.show_job_room);
		mShowJobLocation = (CheckBox) findViewById(R.id.show_job_location);

		mShowJobResponseRequired = (CheckBox) findViewById(R.id.show_job_responserequired);
		mShowJobRespnseReceived = (CheckBox) findViewById(R.id.show_job_responsereceived);
		mShowJobClient = (CheckBox) findViewById(R.id.show_job_client);
		mShowJobIssuedToCompany = (CheckBox) findViewById(R.id.show_job_issuedtocompany);
		mShowJobTechnician = (CheckBox) findViewById(R.id.show_job_technician);

		mShowJobPurchaseContract = (CheckBox) findViewById(R.id.show_job_purchasecontract);
		mShowJobEstimatedCost = (CheckBox) findViewById(R.id.show_job_estimatedcost);
		mShowJobRequiredHours = (CheckBox) findViewById(R.id.show_job_requiredhours);
		mShowJobPaymentType = (CheckBox) findViewById(R.id.show_job_paymenttype);
		mShowJobStartDate = (CheckBox) findViewById(R.id.show_job_startdate);
		mShowJobCompleted = (CheckBox) findViewById(R.id.show_job_completed);

		mShowJobAttributeTab = (CheckBox) findViewById(R.id.show_job_attribute);
		mShowJobLabourTab = (CheckBox) findViewById(R.id.show_job_labour);
		mShowJobInventoryTab = (CheckBox) findViewById(R.id.show_job_inventory);
		mShowJobPettyCashTab = (CheckBox) findViewById(R.id.show_job_pettycash);
		mShowJobDocumentTab = (CheckBox) findViewById(R.id.show_job_document);
		mShowJobCommentTab = (CheckBox) findViewById(R.id.show_job_comment);

		// The company and site sources are loaded before any stored selection is applied. The
		// technician source is not loaded here; it comes only from the company listener below.
		setupCompany();
		setupSite();
		// The listener is attached before the stored company is applied. mTechnician gets a data
		// source only through setupTechnician, so the technician list depends on this listener
		// being in place when the company selection changes.
		mCompany.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void OnItemSelect(View v, int selectedID) {
				// The chosen company's row ID is passed on as the company ID for the technician
				// query.
				setupTechnician(selectedID);
			}
		});

		// A stored value of 0, or no stored value, means nothing was chosen. In that case the
		// spinner keeps its own default, and only positive IDs are passed to setSelection.
		if (Database.getInstance().setting().getInt("CompanyID", 0) > 0)
			mCompany.setSelection(Database.getInstance().setting().getInt("CompanyID", 0));

		// Applied after the company, so it works against whatever technician source the company
		// selection has loaded.
		if (Database.getInstance().setting().getInt("TechnicianID", 0) > 0)
			mTechnician.setSelection(Database.getInstance().setting().getInt("TechnicianID", 0));

		if (Database.getInstance().setting().getInt("DefaultSiteID", 0) > 0)
			mSite.setSelection(Database.getInstance().setting().getInt("DefaultSiteID", 0));

		// The download options default to off when the key has never been saved.
		mDownloadDocument.setChecked(Database.getInstance().setting().getBoolean("DownloadDocument", false));
		mDownloadDocumentViaWifi.setChecked(Database.getInstance().setting().getBoolean("DownloadDocumentViaWifi", false));
		mDownloadPhoto.setChecked(Database.getInstance().setting().getBoolean("DownloadPhoto", false));
		mDownloadPhotoViaWifi.setChecked(Database.getInstance().setting().getBoolean("DownloadPhotoViaWifi", false));

		mLockOrientation.setChecked(Database.getInstance().setting().getBoolean("OrientationLock", true));
		// Exactly one radio button is checked here. Any stored value other than 1 falls through to
		// landscape.
		if (Database.getInstance().setting().getInt("OrientationType", 1) == 1)
			mOrientationPortraint.setChecked(true);
		else
			mOrientationLandscape.setChecked(true);

		mSyncByTechnician.setChecked(Database.getInstance().setting().getBoolean("SyncByTechnician", false));
		// Defaults to 7 when unset. The int is shown as text and saved back as text.
		mSyncDay.setText(String.valueOf(Database.getInstance().setting().getInt("SyncDays", 7)));

		// All "Save..." options default to off.
		mSaveSite.setChecked(Database.getInstance().setting().getBoolean("SaveSite", false));
		mSaveBuilding.setChecked(Database.getInstance().setting().getBoolean("SaveBuilding", false));
		mSaveLevel.setChecked(Database.getInstance().setting().getBoolean("SaveLevel", false));
		mSaveRoom.setChecked(Database.getInstance().setting().getBoolean("SaveRoom", false));
		mSaveAssetType.setChecked(Database.getInstance().setting().getBoolean("SaveAssetType", false));
		mSaveAssetSystem.setChecked(Database.getInstance().setting().getBoolean("SaveAssetSystem", false));
		mSaveAssetCondition.setChecked(Database.getInstance().setting().getBoolean("SaveAssetCondition", false));
		mSaveAssetBarcode.setChecked(Database.getInstance().setting().getBoolean("SaveAssetBarcode", false));
		mSaveLocation.setChecked(Database.getInstance().setting().getBoolean("SaveLocation", false));
		mSaveManufacturer.setChecked(Database.getInstance().setting().getBoolean("SaveManufacturer", false));

		mFilterAssetType.setChecked(Database.getInstance().setting().getBoolean("FilterAssetType", false));
		mAssetLocationFilter.setChecked(Database.getInstance().setting().getBoolean("AssetLocationFilter", false));

		// Asset splitting is one of the few options that defaults to on outside the Show groups.
		mSplitAsset.setChecked(Database.getInstance().setting().getBoolean("AllowAssetSplit", true));

		// Main menu sections default to visible.
		mShowAssetMenu.setChecked(Database.getInstance().setting().getBoolean("ShowAssetMenu", true));
		mShowJobMenu.setChecked(Database.getInstance().setting().getBoolean("ShowJobMenu", true));
		mShowSurveyMenu.setChecked(Database.getInstance().setting().getBoolean("ShowSurveyMenu", true));
		mShowInventoryMenu.setChecked(Database.getInstance().setting().getBoolean("ShowInventoryMenu", true));
		mShowPettyCashMenu.setChecked(Database.getInstance().setting().getBoolean("ShowPettyCashMenu", true));
		mShowUploadMenu.setChecked(Database.getInstance().setting().getBoolean("ShowUploadMenu", true));

		// Defect fields default to visible. Note that the residual risk box reads the key
		// "ShowRiskResidual".
		mShowDefectLevel.setChecked(Database.getInstance().setting().getBoolean("ShowDefectLevel", true));
		mShowDefectRoom.setChecked(Database.getInstance().setting().getBoolean("ShowDefectRoom", true));
		mShowDefectAsset.setChecked(Database.getInstance().setting().getBoolean("ShowDefectAsset", true));
		mShowDefectRisk.setChecked(Database.getInstance().setting().getBoolean("ShowDefectRisk", true));
		mShowDefectRiskResidual.setChecked(Database.getInstance().setting().getBoolean("ShowRiskResidual", true));
		mShowDefectCompletedDate.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCompletedDate", true));
		mShowDefectCost.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCost", true));
		mShowDefectHour.setChecked(Database.getInstance().setting().getBoolean("ShowDefectHour", true));
		mShowDefectReqiuredYear.setChecked(Database.getInstance().setting().getBoolean("ShowDefectRequiredYear", true));
		mShowDefectCharge.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCharge", true));
		mShowDefectCause.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCause", true));
		mShowDefectSize.setChecked(Database.getInstance().setting().getBoolean("ShowDefectSize", true));
		mShowDefectCategory.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCategory", true));
		mShowDefectCostItem.setChecked(Database.getInstance().setting().getBoolean("ShowDefectCostItem", true));
		mShowDefectPermit.setChecked(Database.getInstance().setting().getBoolean("ShowDefectPermit", true));

		// Editing downloaded jobs defaults to allowed, while requiring a defect photo defaults to
		// off.
		mEditDownloadJob.setChecked(Database.getInstance().setting().getBoolean("EditDownloadJob", true));
		mDefectRequirePhoto.setChecked(Database.getInstance().setting().getBoolean("DefectRequirePhoto", false));

		// getSetting returns a string. When that string is empty, the field shows 630 instead, so
		// a never-saved image size appears as 630 and is then saved as "630" on the next click.
		String imageSize = Database.getInstance().setting().getSetting("ImageSize");
		if ("".equals(imageSize))
			imageSize = "630";
		mImageSize.setText(imageSize);

		// No fallback is applied here, so whatever string getSetting returns is shown as is.
		mMarkup.setText(Database.getInstance().setting().getSetting("DefaultMarkUp"));

		// Defaults to 180 when unset.
		mGridVisibleHeight.setText(String.valueOf(Database.getInstance().setting().getInt("GridVisibleHeight", 180)));

		mShowLocationOnJobList.setChecked(Database.getInstance().setting().getBoolean("ShowLocationOnJobList", false));

		mShowQTYPanelOnAssetList.setChecked(Database.getInstance().setting().getBoolean("ShowQTYPanelOnAssetList", false));

		mShowAssetBarcode.setChecked(Database.getInstance().setting().getBoolean("ShowAssetBarcode", true));
		mShowAssetQuantity.setChecked(Database.getInstance().setting().getBoolean("ShowAssetQuantity", true));
		mShowAssetSystem.setChecked(Database.getInstance().setting().getBoolean("ShowAssetSystem", true));
		mShowAssetType.setChecked(Database.getInstance().setting().getBoolean("ShowAssetType", true));
		mShowAssetCondition.setChecked(Database.getInstance().setting().getBoolean("ShowAssetCondition", true));
		mShowAssetSite.setChecked(Database.getInstance().setting().getBoolean("ShowAssetSite", true));
		mShowAssetBuilding.setChecked(Database.getInstance().setting().getBoolean("ShowAssetBuilding", true));
		mShowAssetLevel.setChecked(Database.getInstance().setting().getBoolean("ShowAssetLevel", true));
		// The room checkbox reads the key "ShowAssetLevelRoom"; onClick writes the same key.
		mShowAssetRoom.setChecked(Database.getInstance().setting().getBoolean("ShowAssetLevelRoom", true));
		mShowAssetLocation.setChecked(Database.getInstance().setting().getBoolean("ShowAssetLocation", true));
		mShowAssetManufacturer.setChecked(Database.getInstance().setting().getBoolean("ShowAssetManufacturer", true));
		mShowAssetRegistrationNo.setChecked(Database.getInstance().setting().getBoolean("ShowAssetRegistrationNo", true));
		mShowAssetSerialNo.setChecked(Database.getInstance().setting().getBoolean("ShowAssetSerialNo", true));
		mShowAssetRating.setChecked(Database.getInstance().setting().getBoolean("ShowAssetRating", true));
		mShowAssetModelNo.setChecked(Database.getInstance().setting().getBoolean("ShowAssetModelNo", true));
		mShowAssetSize.setChecked(Database.getInstance().setting().getBoolean("ShowAssetSize", true));
		mShowAssetNo.setChecked(Database.getInstance().setting().getBoolean("ShowAssetNumber", true));
		mShowAssetReplacementPrice.setChecked(Database.getInstance().setting().getBoolean("ShowAssetReplacementPrice", true));
		mShowAssetExpectedLifeYears.setChecked(Database.getInstance().setting().getBoolean("ShowAssetExpectedLifeYears", true));
		mShowAssetInstallationDate.setChecked(Database.getInstance().setting().getBoolean("ShowAssetInstallationDate", true));
		mShowAssetObsoleteDate.setChecked(Database.getInstance().setting().getBoolean("ShowAssetObsoleteDate", true));

		// Job detail fields and, below, job tabs all default to visible.
		mShowJobDesc.setChecked(Database.getInstance().setting().getBoolean("ShowJobDesc", true));
		mShowJobWorkDone.setChecked(Database.getInstance().setting().getBoolean("ShowJobWorkDone", true));
		mShowJobFunction.setChecked(Database.getInstance().setting().getBoolean("ShowJobFunction", true));
		mShowJobType.setChecked(Database.getInstance().setting().getBoolean("ShowJobType", true));
		mShowJobPriority.setChecked(Database.getInstance().setting().getBoolean("ShowJobPriority", true));
		mShowJobServiceType.setChecked(Database.getInstance().setting().getBoolean("ShowJobServiceType", true));
		mShowJobControlledBy.setChecked(Database.getInstance().setting().getBoolean("ShowJobControlledBy", true));
		mShowJobReceivedDate.setChecked(Database.getInstance().setting().getBoolean("ShowJobReceivedDate", true));
		mShowJobRequiredDate.setChecked(Database.getInstance().setting().getBoolean("ShowJobRequiredDate", true));
		mShowJobCallerName.setChecked(Database.getInstance().setting().getBoolean("ShowJobCallerName", true));
		mShowJobCallerPhone.setChecked(Database.getInstance().setting().getBoolean("ShowJobCallerPhone", true));
		mShowJobSite.setChecked(Database.getInstance().setting().getBoolean("ShowJobSite", true));
		mShowJobBuilding.setChecked(Database.getInstance().setting().getBoolean("ShowJobBuilding", true));
		mShowJobLevel.setChecked(Database.getInstance().setting().getBoolean("ShowJobLevel", true));
		mShowJobRoom.setChecked(Database.getInstance().setting().getBoolean("ShowJobRoom", true));
		mShowJobLocation.setChecked(Database.getInstance().setting().getBoolean("ShowJobLocation", true));
		mShowJobResponseRequired.setChecked(Database.getInstance().setting().getBoolean("ShowJobResponseRequired", true));
		mShowJobRespnseReceived.setChecked(Database.getInstance().setting().getBoolean("ShowJobResponseReceived", true));
		mShowJobClient.setChecked(Database.getInstance().setting().getBoolean("ShowJobClient", true));
		mShowJobIssuedToCompany.setChecked(Database.getInstance().setting().getBoolean("ShowJobIssuedToCompany", true));
		mShowJobTechnician.setChecked(Database.getInstance().setting().getBoolean("ShowJobTechnician", true));
		mShowJobPurchaseContract.setChecked(Database.getInstance().setting().getBoolean("ShowJobPurchaseContract", true));
		mShowJobEstimatedCost.setChecked(Database.getInstance().setting().getBoolean("ShowJobEstimatedCost", true));
		mShowJobRequiredHours.setChecked(Database.getInstance().setting().getBoolean("ShowJobRequiredHours", true));
		mShowJobPaymentType.setChecked(Database.getInstance().setting().getBoolean("ShowJobPaymentType", true));
		mShowJobStartDate.setChecked(Database.getInstance().setting().getBoolean("ShowJobStartDate", true));
		mShowJobCompleted.setChecked(Database.getInstance().setting().getBoolean("ShowJobCompleted", true));

		mShowJobAttributeTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobAttributeTab", true));
		mShowJobLabourTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobLabourTab", true));
		mShowJobInventoryTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobInventoryTab", true));
		mShowJobPettyCashTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobPettyCashTab", true));
		mShowJobDocumentTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobDocumentTab", true));
		mShowJobCommentTab.setChecked(Database.getInstance().setting().getBoolean("ShowJobCommentTab", true));

		// The button label depends on the current service state, so checkService runs right after
		// the button is bound.
		mServiceBtn = (Button) findViewById(R.id.startservicebtn);
		mServiceBtn.setOnClickListener(this);
		checkService();

		// Created at the end of onCreate. dispatchTouchEvent relies on this field for every touch.
		detector = new GestureDetector(this, this);
	}

	/**
	 * Fills the company spinner from the supplier query, showing the CompanyName column.
	 * startManagingCursor ties the cursor to the activity lifecycle, so this class never closes it
	 * itself.
	 */
	private void setupCompany() {
		Cursor cur = Database.getInstance().company().getSupplier();
		startManagingCursor(cur);
		mCompany.setSource(cur, "CompanyName");
	}

	/**
	 * Fills the site spinner from all site rows, showing SiteName.
	 */
	private void setupSite() {
		Cursor cur = Database.getInstance().site().getAll();
		startManagingCursor(cur);
		mSite.setSource(cur, "SiteName");
	}

	/**
	 * Called on every company selection. Each call opens a new managed cursor for that company's
	 * contacts and replaces the technician spinner's source, showing ContactName.
	 */
	private void setupTechnician(int companyID) {
		Cursor cur = Database.getInstance().contact().getUserByCompany(companyID);
		startManagingCursor(cur);
		mTechnician.setSource(cur, "ContactName");
	}

	/**
	 * Sets both the status label and the button caption from one isServiceRunning check. The
	 * caption names the action the next click will take.
	 */
	private void checkService() {
		TextView status = (TextView) findViewById(R.id.servicestatuslbl);

		if (isServiceRunning()) {
			status.setText("Service status: Running");
			mServiceBtn.setText("Stop Notification Service");
		} else {
			status.setText("Service status: Stopped");
			mServiceBtn.setText("Start Notification Service");
		}
	}

	/**
	 * This no-argument private helper calls the inherited Activity.startService(Intent) overload,
	 * so the names do not clash.
	 */
	private void startService() {
		startService(new Intent(SettingForm.this, fmxService.class));
	}

	/**
	 * Asks the system to stop fmxService. checkService afterwards reports whatever state the
	 * system shows at that moment.
	 */
	private void stopService() {
		stopService(new Intent(SettingForm.this, fmxService.class));
	}

	/**
	 * Scans the running services for this exact class name, comparing without regard to case. The
	 * string literal must match fmxService's fully qualified name; renaming or moving that class
	 * without updating it makes this always return false.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE removes the cap on how many entries are returned, so the search covers
		// every entry the system reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.brirelia.fmxService".equalsIgnoreCase(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every click, whatever the button, first writes all controls to the settings store, and only
	 * then branches on the clicked view. So Sync, Import, Service and Support also save the form,
	 * and SyncForm starts with the current choices already stored.
	 */
	@Override
	public void onClick(View v) {
		// Spinner IDs are stored as the selected item IDs. onCreate reads them back with getInt
		// under the same keys.
		Database.getInstance().setting().setSetting("CompanyID", mCompany.getSelectedItemId());
		Database.getInstance().setting().setSetting("TechnicianID", mTechnician.getSelectedItemId());
		Database.getInstance().setting().setSetting("DefaultSiteID", mSite.getSelectedItemId());
		Database.getInstance().setting().setSetting("DownloadDocument", mDownloadDocument.isChecked());
		Database.getInstance().setting().setSetting("DownloadDocumentViaWifi", mDownloadDocumentViaWifi.isChecked());
		Database.getInstance().setting().setSetting("DownloadPhoto", mDownloadPhoto.isChecked());
		Database.getInstance().setting().setSetting("DownloadPhotoViaWifi", mDownloadPhotoViaWifi.isChecked());

		// Saved exactly as typed, including an empty string. The next load turns an empty value
		// into 630.
		Database.getInstance().setting().setSetting("ImageSize", mImageSize.getText().toString());

		Database.getInstance().setting().setSetting("OrientationLock", mLockOrientation.isChecked());
		// Keeps the 1 = portrait, 2 = landscape encoding that onCreate reads.
		if (mOrientationPortraint.isChecked())
			Database.getInstance().setting().setSetting("OrientationType", 1L);
		else
			Database.getInstance().setting().setSetting("OrientationType", 2L);

		Database.getInstance().setting().setSetting("SyncByTechnician", mSyncByTechnician.isChecked());
		// Stored as text, without checking that it parses as a number.
		Database.getInstance().setting().setSetting("SyncDays", mSyncDay.getText().toString());

		Database.getInstance().setting().setSetting("SaveSite", mSaveSite.isChecked());
		Database.getInstance().setting().setSetting("SaveBuilding", mSaveBuilding.isChecked());
		Database.getInstance().setting().setSetting("SaveLevel", mSaveLevel.isChecked());
		Database.getInstance().setting().setSetting("SaveRoom", mSaveRoom.isChecked());
		Database.getInstance().setting().setSetting("SaveAssetType", mSaveAssetType.isChecked());
		Database.getInstance().setting().setSetting("SaveAssetSystem", mSaveAssetSystem.isChecked());
		Database.getInstance().setting().setSetting("SaveAssetCondition", mSaveAssetCondition.isChecked());
		Database.getInstance().setting().setSetting("SaveAssetBarcode", mSaveAssetBarcode.isChecked());
		Database.getInstance().setting().setSetting("SaveLocation", mSaveLocation.isChecked());
		Database.getInstance().setting().setSetting("SaveManufacturer", mSaveManufacturer.isChecked());

		Database.getInstance().setting().setSetting("FilterAssetType", mFilterAssetType.isChecked());

		// Stored as text and shown back as the same string by onCreate.
		Database.getInstance().setting().setSetting("DefaultMarkUp", mMarkup.getText().toString());

		Database.getInstance().setting().setSetting("ShowAssetMenu", mShowAssetMenu.isChecked());
		Database.getInstance().setting().setSetting("ShowJobMenu", mShowJobMenu.isChecked());
		Database.getInstance().setting().setSetting("ShowSurveyMenu", mShowSurveyMenu.isChecked());
		Database.getInstance().setting().setSetting("ShowInventoryMenu", mShowInventoryMenu.isChecked());
		Database.getInstance().setting().setSetting("ShowPettyCashMenu", mShowPettyCashMenu.isChecked());
		Database.getInstance().setting().setSetting("ShowUploadMenu", mShowUploadMenu.isChecked());

		Database.getInstance().setting().setSetting("ShowDefectLevel", mShowDefectLevel.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectRoom", mShowDefectRoom.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectAsset", mShowDefectAsset.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectRisk", mShowDefectRisk.isChecked());
		Database.getInstance().setting().setSetting("ShowRiskResidual", mShowDefectRiskResidual.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCompletedDate", mShowDefectCompletedDate.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCost", mShowDefectCost.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectHour", mShowDefectHour.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectRequiredYear", mShowDefectReqiuredYear.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCharge", mShowDefectCharge.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCause", mShowDefectCause.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectSize", mShowDefectSize.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCategory", mShowDefectCategory.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectCostItem", mShowDefectCostItem.isChecked());
		Database.getInstance().setting().setSetting("ShowDefectPermit", mShowDefectPermit.isChecked());

		Database.getInstance().setting().setSetting("EditDownloadJob", mEditDownloadJob.isChecked());
		Database.getInstance().setting().setSetting("DefectRequirePhoto", mDefectRequirePhoto.isChecked());

		// Stored as text; onCreate reads it with getInt and a default of 180.
		Database.getInstance().setting().setSetting("GridVisibleHeight", mGridVisibleHeight.getText().toString());

		Database.getInstance().setting().setSetting("AssetLocationFilter", mAssetLocationFilter.isChecked());
		Database.getInstance().setting().setSetting("ShowLocationOnJobList", mShowLocationOnJobList.isChecked());
		Database.getInstance().setting().setSetting("ShowQTYPanelOnAssetList", mShowQTYPanelOnAssetList.isChecked());

		Database.getInstance().setting().setSetting("AllowAssetSplit", mSplitAsset.isChecked());

		Database.getInstance().setting().setSetting("ShowAssetBarcode", mShowAssetBarcode.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetQuantity", mShowAssetQuantity.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetSystem", mShowAssetSystem.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetType", mShowAssetType.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetCondition", mShowAssetCondition.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetSite", mShowAssetSite.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetBuilding", mShowAssetBuilding.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetLevel", mShowAssetLevel.isChecked());
		// Must stay "ShowAssetLevelRoom" to match the key read in onCreate.
		Database.getInstance().setting().setSetting("ShowAssetLevelRoom", mShowAssetRoom.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetLocation", mShowAssetLocation.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetManufacturer", mShowAssetManufacturer.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetRegistrationNo", mShowAssetRegistrationNo.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetSerialNo", mShowAssetSerialNo.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetRating", mShowAssetRating.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetRating", mShowAssetRating.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetModelNo", mShowAssetModelNo.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetSize", mShowAssetSize.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetNumber", mShowAssetNo.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetReplacementPrice", mShowAssetReplacementPrice.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetExpectedLifeYears", mShowAssetExpectedLifeYears.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetInstallationDate", mShowAssetInstallationDate.isChecked());
		Database.getInstance().setting().setSetting("ShowAssetObsoleteDate", mShowAssetObsoleteDate.isChecked());

		Database.getInstance().setting().setSetting("ShowJobDesc", mShowJobDesc.isChecked());
		Database.getInstance().setting().setSetting("ShowJobWorkDone", mShowJobWorkDone.isChecked());
		Database.getInstance().setting().setSetting("ShowJobFunction", mShowJobFunction.isChecked());
		Database.getInstance().setting().setSetting("ShowJobType", mShowJobType.isChecked());
		Database.getInstance().setting().setSetting("ShowJobPriority", mShowJobPriority.isChecked());
		Database.getInstance().setting().setSetting("ShowJobServiceType", mShowJobServiceType.isChecked());
		Database.getInstance().setting().setSetting("ShowJobControlledBy", mShowJobControlledBy.isChecked());
		Database.getInstance().setting().setSetting("ShowJobReceivedDate", mShowJobReceivedDate.isChecked());
		Database.getInstance().setting().setSetting("ShowJobRequiredDate", mShowJobRequiredDate.isChecked());
		Database.getInstance().setting().setSetting("ShowJobCallerName", mShowJobCallerName.isChecked());
		Database.getInstance().setting().setSetting("ShowJobCallerPhone", mShowJobCallerPhone.isChecked());
		Database.getInstance().setting().setSetting("ShowJobSite", mShowJobSite.isChecked());
		Database.getInstance().setting().setSetting("ShowJobBuilding", mShowJobBuilding.isChecked());
		Database.getInstance().setting().setSetting("ShowJobLevel", mShowJobLevel.isChecked());
		Database.getInstance().setting().setSetting("ShowJobRoom", mShowJobRoom.isChecked());
		Database.getInstance().setting().setSetting("ShowJobLocation", mShowJobLocation.isChecked());
		Database.getInstance().setting().setSetting("ShowJobResponseRequired", mShowJobResponseRequired.isChecked());
		Database.getInstance().setting().setSetting("ShowJobResponseReceived", mShowJobRespnseReceived.isChecked());
		Database.getInstance().setting().setSetting("ShowJobClient", mShowJobClient.isChecked());
		Database.getInstance().setting().setSetting("ShowJobIssuedToCompany", mShowJobIssuedToCompany.isChecked());
		Database.getInstance().setting().setSetting("ShowJobTechnician", mShowJobTechnician.isChecked());
		Database.getInstance().setting().setSetting("ShowJobPurchaseContract", mShowJobPurchaseContract.isChecked());
		Database.getInstance().setting().setSetting("ShowJobEstimatedCost", mShowJobEstimatedCost.isChecked());
		Database.getInstance().setting().setSetting("ShowJobRequiredHours", mShowJobRequiredHours.isChecked());
		Database.getInstance().setting().setSetting("ShowJobPaymentType", mShowJobPaymentType.isChecked());
		Database.getInstance().setting().setSetting("ShowJobStartDate", mShowJobStartDate.isChecked());
		Database.getInstance().setting().setSetting("ShowJobCompleted", mShowJobCompleted.isChecked());

		Database.getInstance().setting().setSetting("ShowJobAttributeTab", mShowJobAttributeTab.isChecked());
		Database.getInstance().setting().setSetting("ShowJobLabourTab", mShowJobLabourTab.isChecked());
		Database.getInstance().setting().setSetting("ShowJobInventoryTab", mShowJobInventoryTab.isChecked());
		Database.getInstance().setting().setSetting("ShowJobPettyCashTab", mShowJobPettyCashTab.isChecked());
		Database.getInstance().setting().setSetting("ShowJobDocumentTab", mShowJobDocumentTab.isChecked());
		Database.getInstance().setting().setSetting("ShowJobCommentTab", mShowJobCommentTab.isChecked());

		// Save confirms the result to the caller and closes. All values were already written
		// above.
		if (v == mSaveBtn) {
			this.setResult(RESULT_OK);
			finish();
		} else if (v == mSyncBtn) {
			// Request code 3 is shared by all three SyncForm launches. They differ only in the
			// boolean extra they pass.
			startActivityForResult(new Intent(v.getContext(), SyncForm.class), 3);
		} else if (v == mServiceBtn) {
			// Toggles the service based on its current state, then refreshes the label and caption
			// so the button names the opposite action.
			if (isServiceRunning()) {
				stopService();
			} else {
				startService();
			}

			checkService();
		} else if (v == mImportAssetBtn) {
			// Same form as Sync, but with "ImportAsset" set to true.
			Intent settingsActivity = new Intent(getBaseContext(), com.brirelia.form.SyncForm.class);
			settingsActivity.putExtra("ImportAsset", true);
			startActivityForResult(settingsActivity, 3);
		} else if (v == mSyncAssetBtn) {
			// Every asset row is deleted before SyncForm opens with "SyncAsset". The local asset
			// table is already empty when that form starts, whatever happens inside it.
			Database.getInstance().asset().clearAll();

			Intent settingsActivity = new Intent(getBaseContext(), com.brirelia.form.SyncForm.class);
			settingsActivity.putExtra("SyncAsset", true);
			startActivityForResult(settingsActivity, 3);
		} else if (v == mSupportBtn) {
			// The device ID, company name and technician name are passed in this order and map to
			// values[0..2] in doInBackground. The upload runs off the UI thread.
			new UploadDBFile()
					.execute(ApplicationLibrary.getInstance().getDeviceID(), mCompany.getSelectedItemText(), mTechnician.getSelectedItemText());
		}
	}

	/**
	 * Every touch goes to the gesture detector first and then to normal dispatch. Swipes are seen
	 * even over child views that consume touches, and the detector never blocks the normal
	 * handling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Keeps menu.selected inside the list range after onFling changes it by one, wrapping at both
	 * ends. For example, with ten rows, stepping past index 9 gives 10, which wraps to 0, and
	 * stepping below 0 gives -1, which wraps to 9.
	 */
	private void changeView() {
		ListView lv = (ListView) findViewById(R.id.menu);

		if (menu.selected < 0)
			menu.selected = lv.getCount() - 1;
		else if (menu.selected >= lv.getCount())
			menu.selected = 0;

		// Redraws the rows with the new index, then scrolls the list so the selected row is in
		// view.
		lv.invalidateViews();
		lv.setSelection(menu.selected);
	}

	/**
	 * The detector gets every event straight from dispatchTouchEvent, so returning false here does
	 * not stop onFling from firing.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Treats a fling as a section change only when it is mostly horizontal: vertical drift under
	 * 100 px, horizontal travel over 170 px and horizontal speed over 200 px/s. For example, a
	 * fling from x=400 to x=200 with a 30 px drop at 800 px/s moves to the next section. A fling
	 * from x=200 to x=400 moves to the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Any exception thrown while handling the fling is caught and ignored, leaving the page
		// and menu.selected as they were at that point.
		try {
			if (Math.abs(e1.getY() - e2.getY()) < 100) {
				if (e1.getX() - e2.getX() > 170 && Math.abs(velocityX) > 200) {
					CustomViewFlipper inner = (CustomViewFlipper) findViewById(R.id.tabview);
					inner.setInAnimation(MainLibrary.inFromRightAnimation());
					inner.setOutAnimation(MainLibrary.outToLeftAnimation());
					// The flipper moves first, then the shared index is bumped and wrapped by
					// changeView, so the list highlight follows the page.
					inner.showNext();

					menu.selected++;
					changeView();
				} else if (e2.getX() - e1.getX() > 170 && Math.abs(velocityX) > 200) {
					CustomViewFlipper inner = (CustomViewFlipper) findViewById(R.id.tabview);
					inner.setInAnimation(MainLibrary.inFromLeftAnimation());
					inner.setOutAnimation(MainLibrary.outToRightAnimation());
					// Mirror of the leftward case: slide in from the left, go back one page, then
					// decrement and wrap the index.
					inner.showPrevious();
					menu.selected--;
					changeView();
				}
			}
		} catch (Exception e) {
		}
		// Returns false whether or not a section change happened. The return value is not used by
		// dispatchTouchEvent, which always passes the event on.
		return false;
	}

	/**
	 * Long press, scroll, show press and single tap are not used. They exist only to satisfy
	 * GestureDetector.OnGestureListener.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Background upload for the Support button. It turns the boolean result of
	 * WebService.uploadDatabase into a message and shows it as a toast on the UI thread.
	 */
	private class UploadDBFile extends AsyncTask<String, String, String> {
		/**
		 * Runs on a worker thread. values[0] is the device ID, values[1] the company name and
		 * values[2] the technician name, in the order passed to execute.
		 */
		protected String doInBackground(String... values) {
			String retVal;

			WebService webservice = new WebService();
			// Only the true/false outcome of the upload is kept, so the user sees one of two fixed
			// messages.
			if (webservice.uploadDatabase(values[0], values[1], values[2]))
				retVal = "Database file uploaded successfully.";
			else
				retVal = "Database file failed to upload.";

			return retVal;
		}

		/**
		 * Runs on the UI thread after doInBackground and shows its message for the long toast
		 * duration.
		 */
		protected void onPostExecute(String result) {
			try {
				Toast.makeText(SettingForm.this, result, Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				// A failure to show the toast is logged as a warning under the "DEBUG" tag instead
				// of being thrown.
				Log.w("DEBUG", e.getMessage());
			}
		}
	}
}

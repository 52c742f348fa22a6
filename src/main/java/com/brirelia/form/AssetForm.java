/*
 * Edits a single asset record across five tabs: Detail, Attribute, Photos, Reading and Comment.
 * The tabs are switched from a side menu list or by horizontal swipes. Picker lists come from
 * Database cursors, and the site, building, level and room pickers are cascaded so each choice
 * reloads the next. A new asset is prefilled from intent extras and from settings remembered after
 * the previous new asset. The nullable id is the shared state: it stays null until saveState first
 * inserts the row, and the attribute, reading, photo and comment pages only work against a saved
 * id. saveState runs on pause, before the instance state is saved, when the asset type changes and
 * before actions that need a stored row. loadState runs on resume and restore and keeps a hash of
 * the form values, so later updates set Upload only when something changed. Camera, job and
 * company screens return through onActivityResult by request code.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.AssetAttributeAdapter;
import com.brirelia.adapter.AssetCommentAdapter;
import com.brirelia.adapter.GridViewAdapter;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.dialogfragment.AssetCommentDialog;
import com.brirelia.widget.CurrencyFilter;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomSpinner;
import com.brirelia.widget.CustomViewFlipper;
import com.brirelia.widget.MultiInputDialog;
import com.brirelia.widget.OnInputChangedListener;
import com.brirelia.widget.OnItemSelectedListener;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Serves as click listener for its own buttons and as gesture listener for tab swipes. It also
 * receives typed comments from AssetCommentDialog through sendComment.
 */
public class AssetForm extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener,
		AssetCommentDialog.CommentCompleted {

	/**
	 * Menu positions double as child indexes of the tabview flipper, so this order must match the
	 * flipper's pages. Tab logic elsewhere compares these names case-insensitively.
	 */
	private static final String[] MENUS = { "Detail", "Attribute", "Photos",
			"Reading", "Comment" };

	private Button mSaveBtn;
	private Button newBtn;
	private EditText mAssetNo;
	private EditText mAssetName;
	private EditText mQuantity;
	private CustomSpinner mAssetSystem;
	private CustomSpinner mAssetType;
	private CustomSpinner mAssetCondition;
	private CustomSpinner mSite;
	private CustomSpinner mSiteBuilding;
	private CustomSpinner mSiteLevel;
	private CustomSpinner mSiteRoom;
	private CustomSpinner mReadingType;
	private EditText mLocation;
	private EditText mManufacturer;
	private EditText mRegisrationNo;
	private EditText mRating;
	private EditText mSerialNumber;
	private EditText mModelNumber;
	private EditText mAssetSize;
	private EditText mBarcode;
	private EditText mExpectedYears;
	private CustomDatePicker mInstallationDate;
	private CustomDatePicker mObsoleteDate;
	private EditText mReplacementPrice;
	private ImageView mPhoto;
	/**
	 * Path of the single main asset picture, written to the PicturePath column; null means there
	 * is no picture. It is separate from the gallery paths in mPhotos.
	 */
	private String photoFile;
	private LinearLayout mSiteGroup;
	private LinearLayout mDetailGroup;
	private Button mTakePhotoBtn;
	private Button mClearPhotoBtn;
	private Button mScanBtn;
	/**
	 * Gallery picture paths in cursor order. Grid positions index straight into this list for
	 * viewing and deleting, so it must be rebuilt whenever the grid adapter is.
	 */
	private Vector<String> mPhotos;
	/**
	 * Its selected field is the current tab index, shared by menu clicks, swipes, changeView and
	 * the new button logic.
	 */
	private MenuAdapter menu;

	private GestureDetector detector;
	/**
	 * Hash of getData() taken at the end of loadState. saveState compares against it to decide
	 * whether an update sets Upload. It stays 0 until loadState runs with an id.
	 */
	private int hashCode;
	/**
	 * Row id of the asset; null means the asset has not been stored yet. It is boxed so the null
	 * state can be kept and serialized into the saved bundle.
	 */
	private Long id;
	/**
	 * True when the form opened without an id. It stays true after the first insert in this
	 * instance, so building and type choices keep copying defaults and saveState keeps storing
	 * remembered settings.
	 */
	private Boolean isNewAsset = false;
	/**
	 * Item id for the photo context menu, checked again in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 1;

	/**
	 * Created once in onCreate and used each time the scan button is clicked.
	 */
	private GmsBarcodeScanner scanner;

	/**
	 * Listeners are attached before the id is resolved, new-asset defaults are applied next, and
	 * the tab pages are built last. Loading the stored record itself happens later, in onResume
	 * through loadState.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.asset_form);

		
		
		// OrientationLock defaults to true. OrientationType 1 forces portrait and any other value
		// forces landscape.
		if (Database.getInstance().setting()
				.getBoolean("OrientationLock", true)) {
			if (Database.getInstance().setting()
					.getInt("OrientationType", 1) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Gallery list
		mPhotos = new Vector<String>();

		((TextView) findViewById(R.id.title)).setText("ASSET");

		// The header's back button is reused as the Save button and handled in onClick.
		mSaveBtn = (Button) findViewById(R.id.btn_back);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText("Save");
		mSaveBtn.setOnClickListener(this);

		newBtn = (Button) findViewById(R.id.btn_new);
		newBtn.setOnClickListener(this);

		// Defect Job Button
		LinearLayout toolBar = (LinearLayout) findViewById(R.id.toolbar);
		// This button is inserted at index 0 so it sits first in the toolbar.
		Button defectButton = new Button(this);
		defectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_defect, 0, 0, 0);
		defectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				createDefectJob();
			}
		});
		toolBar.addView(defectButton, 0);
		MainLibrary.AdjustToolbarButton(defectButton);

		// Menu
		ListView category = (ListView) findViewById(R.id.menu);
		// The assignment keeps the adapter in the menu field so its selected index can be read and
		// changed elsewhere.
		category.setAdapter(menu = new MenuAdapter(MENUS));
		
		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CustomViewFlipper cvf = (CustomViewFlipper) findViewById(R.id.tabview);
				// A click on the tab already shown does nothing. The slide direction follows the
				// position change: going from Detail (0) to Photos (2) slides in from the right,
				// and going back slides in from the left.
				if(position != menu.selected){
					if(position > menu.selected){
						cvf.setInAnimation(MainLibrary.inFromRightAnimation()); 
						cvf.setOutAnimation(MainLibrary.outToLeftAnimation());
					}else{
						cvf.setInAnimation(MainLibrary.inFromLeftAnimation()); 
						cvf.setOutAnimation(MainLibrary.outToRightAnimation());
					}
					menu.selected = position;
					cvf.setDisplayedChild(position);
					// Refresh listview
					((ListView) findViewById(R.id.menu)).invalidateViews();
					setNewButtonVisible();
				}
			} 
		});
		
		// Asset Attribute
		ListView listview = (ListView) findViewById(R.id.attributelist);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Attribute rows exist only after setupAttribute found an id, so id is set when a
				// row is clicked; it is narrowed to int for the field tables. rowId is the cursor
				// row id and is used as the field type id.
				final int assetID = Long.valueOf(id).intValue();
				final int assetFieldTypeID = (int) rowId;
				int type = Database.getInstance().assettypefield().getFieldType(assetFieldTypeID);
				// Checkbox fields toggle directly, other types open an input dialog
				if (type == 2) {
					// A null value counts as no value yet, so the first tap stores "True". Any
					// stored value other than TRUE, in any case, also flips to "True".
					String currentValue = Database.getInstance().assetfield().getValue(assetID, assetFieldTypeID);
					if (currentValue != null) {
						if (currentValue.equalsIgnoreCase("TRUE"))
							Database.getInstance().assetfield().update(assetID, assetFieldTypeID, "False");
						else
							Database.getInstance().assetfield().update(assetID, assetFieldTypeID, "True");
					} else
						Database.getInstance().assetfield().update(assetID, assetFieldTypeID, "True");
					// Besides requerying the list, refreshAttribute marks the asset for upload.
					refreshAttribute();
				} else {
					// The stored value is passed in so the dialog opens prefilled. Its listener
					// writes the new text and refreshes the list.
					MultiInputDialog inputDialog = new MultiInputDialog(AssetForm.this,
							1,  assetFieldTypeID, type, 
							Database.getInstance().assetfield().getValue(assetID, assetFieldTypeID));
					inputDialog.setTitle(Database.getInstance().assettypefield().getFieldName(assetFieldTypeID));
					inputDialog.setOnInputChangedListener(new OnInputChangedListener() {
						
						@Override
						public void OnInputChanged(View view, String newText) {
							Database.getInstance().assetfield().update(assetID, assetFieldTypeID, newText);
							refreshAttribute();
						}
					});
					inputDialog.show();
				}
			} 
		});

		// Click on reading list
		listview = (ListView) findViewById(R.id.readinglist);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// rowId is the reading value row that captureReading edits.
				captureReading(rowId);
			} 
		});

		mTakePhotoBtn = (Button) findViewById(R.id.takephoto);
		mTakePhotoBtn.setOnClickListener(this);
		mClearPhotoBtn = (Button) findViewById(R.id.clearphoto);
		mClearPhotoBtn.setOnClickListener(this);
		
		// Initialize Barcode Scanner
		mScanBtn = (Button) findViewById(R.id.scan);
		mScanBtn.setOnClickListener(this);
		scanner = GmsBarcodeScanning.getClient(this);

		// EditText/Spinner
		mAssetNo = (EditText) findViewById(R.id.assetno);
		mAssetName = (EditText) findViewById(R.id.assetname);
		mQuantity = (EditText) findViewById(R.id.quantity);
		mPhoto = (ImageView) findViewById(R.id.photo);
		mAssetSystem = (CustomSpinner) findViewById(R.id.assetsystem);
		mAssetType = (CustomSpinner) findViewById(R.id.assettype);
		mAssetCondition = (CustomSpinner) findViewById(R.id.assetcondition);
		mSite = (CustomSpinner) findViewById(R.id.site);
		mSiteBuilding = (CustomSpinner) findViewById(R.id.building);
		mSiteLevel = (CustomSpinner) findViewById(R.id.level);
		mSiteRoom = (CustomSpinner) findViewById(R.id.room);
		mManufacturer = (EditText) findViewById(R.id.manufacturer);
		// Request code 4 matches the onActivityResult case that reloads the company list.
		findViewById(R.id.newmanufacturer).setOnClickListener(v -> startActivityForResult(new Intent(this, CompanyForm.class), 4));
		mLocation = (EditText) findViewById(R.id.location);
		mRegisrationNo = (EditText) findViewById(R.id.registrationno);
		mRating = (EditText) findViewById(R.id.rating);
		mSerialNumber = (EditText) findViewById(R.id.serialno);
		mModelNumber = (EditText) findViewById(R.id.modelno);
		mAssetSize = (EditText) findViewById(R.id.assetsize);
		mBarcode = (EditText) findViewById(R.id.barcode);
		mExpectedYears = (EditText) findViewById(R.id.expectedlifeyears);
		mInstallationDate = (CustomDatePicker) findViewById(R.id.installationdate);
		mObsoleteDate = (CustomDatePicker) findViewById(R.id.obsoletedate);
		mReplacementPrice = (EditText) findViewById(R.id.replacementprice);
		mReadingType = (CustomSpinner) findViewById(R.id.readingtype);
		mReadingType.showClearBtn(false);
		// Changing the reading type reloads the reading list for that type.
		mReadingType.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void OnItemSelect(View view, int selectedID) {
				setupReading();
			}
		});
		
		setupAssetSystem();

		// With FilterAssetType on, no type list is loaded until a system is chosen, and then only
		// that system's types are shown. With it off, all types are loaded at once.
		if (Database.getInstance().setting().getBoolean("FilterAssetType", false))
			mAssetSystem
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void OnItemSelect(View view, int selectedID) {
							setupAssetType(selectedID);
						} 
					});
		else
			setupAssetType();

		setupCondition();
		setupSite();

		// Site, building, level and room cascade: each selection reloads the next spinner's
		// source.
		mSite.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View view, int selectedID) {
				setupSiteBuilding(selectedID);
			} 
		});

		mSiteBuilding.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View view, int selectedID) {

				// Only a new asset takes the building's ConstructionDate as its installation date;
				// an existing asset keeps its stored date.
				if (isNewAsset) {
					Cursor c = Database.getInstance().building()
							.getByBuilding(selectedID);
					if (c != null) {
						if (c.moveToFirst()) {
							if (!c.isNull(c.getColumnIndex("ConstructionDate")))
								mInstallationDate
										.setDate(MainLibrary.convertDate(c
												.getString(c
														.getColumnIndex("ConstructionDate"))));
						}
						c.close();
					}
				}

				setupSiteBuildingLevel(selectedID);
			} 
		});

		mSiteLevel.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View view, int selectedID) {
				setupSiteBuildingLevelRoom(selectedID);
			} 
		});

		mAssetType.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void OnItemSelect(View view, int selectedID) {

				// Only a new asset takes ExpectedLifeYears from the chosen type, so stored values
				// on existing assets are not overwritten.
				if (isNewAsset) {
					Cursor c = Database.getInstance().assettype()
							.getByAssetType(selectedID);
					if (c != null) {
						if (c.moveToFirst()) {
							if (!c.isNull(c.getColumnIndex("ExpectedLifeYears")))
								mExpectedYears
										.setText(c.getString(c
												.getColumnIndex("ExpectedLifeYears")));
						}
						c.close();
					}
				}
				
				// The save comes first so the row exists and holds the new type before attribute
				// fields are read by asset id. With a blank name saveState returns false, id stays
				// null and setupAttribute loads nothing.
				saveState();
				
				setupAttribute();
			} 
		});

		mSiteGroup = (LinearLayout) findViewById(R.id.group_site);
		mDetailGroup = (LinearLayout) findViewById(R.id.group_detail);

		// The id from saved state takes priority, then the intent's "_id" extra. If the key is
		// absent, id stays null and the form treats the asset as new.
		id = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");

		if (id == null) {
			Bundle extras = getIntent().getExtras();
			id = extras == null ? null : extras
					.containsKey("_id") ? extras
					.getLong("_id")
					: null;
		}

		if (id == null) {

			// New assets start with quantity 1 and today's date as installation date.
			isNewAsset = true;

			mQuantity.setText("1");

			mInstallationDate.setDate(MainLibrary.getCurrentDateTime());

			try {
				// Read default value from parameter
				Bundle extras = getIntent().getExtras();
				// A SiteID extra above 0 is used directly, and a zero or negative value falls back
				// to the DefaultSiteID setting. With no SiteID key at all, neither applies.
				if (extras != null) {
					if (extras
							.containsKey("SiteID"))
						if (extras.getInt("SiteID") > 0)
							mSite.setSelection(extras.getInt("SiteID"));
						else {
							int defaultSite = Database.getInstance()
									.setting()
									.getInt("DefaultSiteID", 0);
							if (defaultSite > 0)
								mSite.setSelection(defaultSite);
						}
					if (extras
							.containsKey("BuildingID"))
						mSiteBuilding
								.setSelection(extras.getInt("BuildingID"));
					if (extras
							.containsKey("LevelID"))
						mSiteLevel
								.setSelection(extras.getInt("LevelID"));
					if (extras
							.containsKey("RoomID"))
						mSiteRoom.setSelection(extras.getInt("RoomID"));
				}

				// Each Save* switch restores the value saveState stored for the previous new
				// asset, so consecutive entries can reuse it.
				if (Database.getInstance()
						.setting()
						.getBoolean("SaveAssetBarcode", false)) {
					mBarcode.setText(Database.getInstance().setting()
							.getSetting("Barcode"));
				}

				if (Database.getInstance()
						.setting()
						.getBoolean("SaveAssetSystem", false))
					mAssetSystem.setSelection(Database.getInstance().setting()
							.getInt("AssetSystemID", 0));

				if (Database.getInstance()
						.setting()
						.getBoolean("SaveAssetType", false))
					mAssetType.setSelection(Database.getInstance().setting()
							.getInt("AssetTypeID", 0));

				if (Database.getInstance()
						.setting()
						.getBoolean("SaveAssetCondition", false))
					mAssetCondition.setSelection(Database.getInstance()
							.setting()
							.getInt("AssetConditionID", 0));

				if (Database.getInstance()
						.setting()
						.getBoolean("SaveLocation", false))
					mLocation.setText(Database.getInstance().setting()
							.getSetting("AssetLocation"));

				if (Database
						.getInstance()
						.setting()
						.getBoolean("SaveManufacturer",
								false))
					mManufacturer.setText(Database.getInstance().setting()
							.getSetting("Manufacturer"));

			} catch (Exception e) {
				// Any exception here is logged and the remaining defaults are skipped.
				Log.w("DEBUG", "Set saved record. " + e.getMessage());
			}

		}

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes mPhotos, the list backing the grid adapter.
				ApplicationLibrary.getInstance().showImage(mPhotos.elementAt(position));

			}
		});
		// A long press on a photo opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(gridview);

		if (id != null) {

			// The reading table is queried by the value getAssetID returns for id, not by id
			// itself.
			int assetid = Database.getInstance().asset().getAssetID(id);
			
			Cursor c = Database.getInstance().assetreading().getByAssetID(assetid);
			startManagingCursor(c);
			mReadingType.setSource(c, "ReadingTypeDesc");
			// When the asset has any reading types, the reading spinner is set to the _id the
			// cursor yields here.
			if (c.getCount() > 0)
				mReadingType.setSelection(c.getInt(c.getColumnIndex("_id")), false);
			
		}
		
		// These pages read id, so they run only after it is resolved. With a null id the attribute
		// and reading pages stay empty, and comments are queried for asset 0.
		setupAttribute();
		setupGallery();
		setupReading();
		setupAssetComment();
		
		showHideControl();
		
		// Fed by dispatchTouchEvent so that onFling sees every swipe.
		detector = new GestureDetector(this, this);
	}

	/**
	 * Each Show* setting defaults to true, and a false value hides that field's panel. Fields are
	 * grouped into site, detail and date sections, and a section panel is hidden only when none of
	 * its field panels stayed visible.
	 */
	public void showHideControl()
	{
		// Hide barcode
		if(!Database.getInstance().setting().getBoolean("ShowAssetBarcode", true)) {
			findViewById(R.id.barcode_pnl).setVisibility(View.GONE);
		}
		if(!Database.getInstance().setting().getBoolean("ShowAssetQuantity", true)) {
			findViewById(R.id.quantity_pnl).setVisibility(View.GONE);
		}
		if(!Database.getInstance().setting().getBoolean("ShowAssetSystem", true)) {
			findViewById(R.id.assetsystem_pnl).setVisibility(View.GONE);
		}
		if(!Database.getInstance().setting().getBoolean("ShowAssetType", true)) {
			findViewById(R.id.assettype_pnl).setVisibility(View.GONE);
		}
		if(!Database.getInstance().setting().getBoolean("ShowAssetCondition", true)) {
			findViewById(R.id.assetcondition_pnl).setVisibility(View.GONE);
		}
		
		// The flag is reset per section and becomes true as soon as one panel in the section is
		// kept.
		boolean visible = false;
		if(!Database.getInstance().setting().getBoolean("ShowAssetSite", true)) {
			findViewById(R.id.site_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetBuilding", true)) {
			findViewById(R.id.building_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetLevel", true)) {
			findViewById(R.id.level_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetLevel", true)) {
			findViewById(R.id.room_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetLocation", true)) {
			findViewById(R.id.location_pnl).setVisibility(View.GONE);
		}else visible = true;
		
		if (!visible)
			findViewById(R.id.sitedetail_pnl).setVisibility(View.GONE);
		
		visible = false;
		if(!Database.getInstance().setting().getBoolean("ShowAssetManufacturer", true)) {
			findViewById(R.id.manufacturer_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetRegistrationNo", true)) {
			findViewById(R.id.registrationno_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetRating", true)) {
			findViewById(R.id.rating_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetSerialNo", true)) {
			findViewById(R.id.serialno_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetModelNo", true)) {
			findViewById(R.id.modelno_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetSize", true)) {
			findViewById(R.id.assetsize_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetNumber", true)) {
			findViewById(R.id.assetno_pnl).setVisibility(View.GONE);
		}else visible = true;
		
		if (!visible)
			findViewById(R.id.assetdetail_pnl).setVisibility(View.GONE);
		
		visible = false;
		if(!Database.getInstance().setting().getBoolean("ShowAssetReplacementPrice", true)) {
			findViewById(R.id.replacementprice_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetExpectedLifeYears", true)) {
			findViewById(R.id.expectedlifeyears_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetInstallationDate", true)) {
			findViewById(R.id.installationdate_pnl).setVisibility(View.GONE);
		}else visible = true;
		if(!Database.getInstance().setting().getBoolean("ShowAssetObsoleteDate", true)) {
			findViewById(R.id.obsoletedate_pnl).setVisibility(View.GONE);
		}else visible = true;
		
		if (!visible)
			findViewById(R.id.assetdate_pnl).setVisibility(View.GONE);
	}
	
	/**
	 * Flips the site group between gone and visible and swaps the header's expander drawable to
	 * match. isShown is also false when an ancestor is hidden, in which case the group is made
	 * visible. Focus then moves to the site picker.
	 */
	public void toggleSiteGroup(android.view.View view) {

		TextView tv = (TextView) view;
		if (mSiteGroup.isShown()) {
			mSiteGroup.setVisibility(View.GONE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_ic_maximized, 0);
		} else {
			mSiteGroup.setVisibility(View.VISIBLE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_ic_minimized, 0);
		}
		mSite.requestFocus();
	}

	/**
	 * Same toggle for the detail group; focus moves to the manufacturer field.
	 */
	public void toggleDetailGroup(android.view.View view) {

		TextView tv = (TextView) view;
		if (mDetailGroup.isShown()) {
			mDetailGroup.setVisibility(View.GONE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_ic_maximized, 0);
		} else {
			mDetailGroup.setVisibility(View.VISIBLE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.expander_ic_minimized, 0);
		}
		mManufacturer.requestFocus();
	}

	/**
	 * Only the photo grid is registered for a context menu, so this menu always concerns a photo.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Photo");
		menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
	}

	/**
	 * info.position indexes mPhotos. The database row is deleted by path, then the file is
	 * removed, and the gallery is rebuilt so grid positions match the list again.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			Database.getInstance().assetphoto()
					.deleteByPath(mPhotos.get(info.position));
			File file = new File(mPhotos.get(info.position));
			if (file.exists())
				file.delete();
			setupGallery();
			return true;
		}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Each setup method hands its cursor to startManagingCursor, which ties the cursor's lifecycle
	 * to this activity before it becomes a spinner source.
	 */
	private void setupAssetSystem() {
		// Asset System
		Cursor c = Database.getInstance().assetsystem().getAll();
		startManagingCursor(c);
		mAssetSystem.setSource(c, "AssetSystemDesc");
	}

	private void setupAssetType() {
		// Asset Type
		Cursor c = Database.getInstance().assettype().getAll();
		startManagingCursor(c);
		mAssetType.setSource(c, "AssetTypeDesc");
	}

	private void setupAssetType(int assetSystemID) {
		// Asset Type
		Cursor c = Database.getInstance().assettype()
				.getByAssetSystem(assetSystemID);
		startManagingCursor(c);
		mAssetType.setSource(c, "AssetTypeDesc");
	}

	private void setupCondition() {
		// Condition
		Cursor c = Database.getInstance().assetcondition().getAll();
		startManagingCursor(c);
		mAssetCondition.setSource(c, "AssetConditionDesc");
	}

	private void setupSite() {
		// Site
		Cursor c = Database.getInstance().site().getAll();
		startManagingCursor(c);
		mSite.setSource(c, "SiteName");
	}

	/**
	 * When the site has no buildings, the lower lists are reloaded with id 0 instead of keeping
	 * entries from an earlier selection.
	 */
	private void setupSiteBuilding(int siteID) {
		// Site Building
		Cursor c = Database.getInstance().building().getBySite(siteID);
		startManagingCursor(c);
		mSiteBuilding.setSource(c, "BuildingName");

		if (c.getCount() == 0)
			setupSiteBuildingLevel(0);
	}

	/**
	 * Same fallback one level down: a building with no levels reloads the room list for level 0.
	 */
	private void setupSiteBuildingLevel(int buildingID) {
		// Site Building Level
		Cursor c = Database.getInstance().level().getByBuilding(buildingID);
		startManagingCursor(c);
		mSiteLevel.setSource(c, "LevelDesc");

		if (c.getCount() == 0)
			setupSiteBuildingLevelRoom(0);
	}

	private void setupSiteBuildingLevelRoom(int levelID) {
		// Site Building Level Room
		Cursor c = Database.getInstance().room().getByLevel(levelID);
		startManagingCursor(c);
		mSiteRoom.setSource(c, "RoomDesc");
	}

	/**
	 * Queries all companies and builds a spinner adapter over CompanyName; it runs when the
	 * company form returns RESULT_OK.
	 */
	private void setupManufacturer() {
		// Manufacturer
		Cursor c = Database.getInstance().company().getAll();
		startManagingCursor(c);
		String[] from = {"CompanyName"};
       
        int[] to = {android.R.id.text1};
		
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
				this, android.R.layout.simple_spinner_item, c,
                from, to);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Lists date and value rows for the selected reading type. It does nothing for an unsaved
	 * asset.
	 */
	private void setupReading() {
		if (id != null) {
			Cursor c = Database.getInstance().assetreadingvalue().getReading(mReadingType.getSelectedItemId());
			startManagingCursor(c);
			String[] from = {
					"ReadingDate",
					"ReadingValue" };
			int[] to = { R.id.caption, R.id.value };
			SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
					R.layout.reading_row, c, from, to);
			ListView listview = (ListView) findViewById(R.id.readinglist);
			listview.setAdapter(dataAdapter);
		}
	}

	/**
	 * An unsaved asset queries comments for asset 0.
	 */
	private void setupAssetComment() {
		int assetID = id != null ? Long.valueOf(id).intValue() : 0;
		Cursor c = Database.getInstance().assetComment().getByAssetID(assetID);
		startManagingCursor(c);
		AssetCommentAdapter adapter = new AssetCommentAdapter(this, c);
		ListView listview = (ListView) findViewById(R.id.commentlist);
		listview.setAdapter(adapter);
	}
	
	/**
	 * Marks the asset for upload, then requeries the list in place. If the list has no adapter
	 * yet, because it was built before an id existed, it builds one instead.
	 */
	private void refreshReading() {
		Database.getInstance().asset().setUpload(id, 1);
		
		ListView listview = (ListView) findViewById(R.id.readinglist);
		CursorAdapter adapter = (CursorAdapter) listview.getAdapter();
		if (adapter == null) {
			setupReading();
			return;
		}
		adapter.getCursor().requery();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The parameter id shadows the field and is the reading value row, not the asset. The key
	 * listener accepts a sign and a decimal point. The format shows up to four fraction digits
	 * with no trailing zeros: 12.5 shows as "12.5" and 3.14159 as "3.1416".
	 */
	private void captureReading(final long id) {

		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Enter Reading Value");
		// Window features must be requested before setContentView, which is why this call comes
		// first. The icon itself can only be set once the dialog is shown, at the end of this
		// method.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.input_text_dialog);
		EditText value = (EditText) dialog.findViewById(R.id.inputvalue);
		if (value != null) {
			value.setKeyListener(new DigitsKeyListener(true, true));
			
			// Set filter
			InputFilter[] filters = new InputFilter[1];
			CurrencyFilter cf = new CurrencyFilter();
			cf.setDigits(4);
	        filters[0] = cf;
	        value.setFilters(filters);
	        
			DecimalFormat f = new DecimalFormat("###########.####");
			value.setText(f.format(Database.getInstance()
					.assetreadingvalue().getValue(id)));
		}
		Button button = (Button) dialog.findViewById(R.id.btn_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText edittext = (EditText) dialog.findViewById(R.id.inputvalue);

				double newValue;
				try {
					// Text that does not parse, such as "-" or an empty field, returns early and
					// leaves the dialog open with nothing changed.
					newValue = Double.valueOf(edittext.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}

				// Update asset reading value
				Database.getInstance()
						.assetreadingvalue()
						.update(id, newValue);

				refreshReading();
				
				dialog.dismiss();
			}
		});
		button = (Button) dialog.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_menu_more);
	}

	/**
	 * Builds the attribute list for a saved asset from its type's fields. An unsaved asset leaves
	 * the list without an adapter.
	 */
	private void setupAttribute() {
		int assetID = id != null ? Long.valueOf(id).intValue() : 0;
		if(id != null){
			Cursor c = Database.getInstance().assettypefield().getFieldByAssetID(assetID);
			startManagingCursor(c);
			AssetAttributeAdapter adapter = new AssetAttributeAdapter(this, c);
			ListView listview = (ListView) findViewById(R.id.attributelist);
			listview.setAdapter(adapter);
		}
	}
	
	/**
	 * Reached only from attribute row clicks, which happen only after setupAttribute set an
	 * adapter. Also marks the asset for upload.
	 */
	private void refreshAttribute() {
		
		Database.getInstance().asset().setUpload(id, 1);
		
		ListView listview = (ListView) findViewById(R.id.attributelist);
		CursorAdapter adapter = (CursorAdapter) listview.getAdapter();
		adapter.getCursor().requery();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds mPhotos from the asset's photo rows and gives the grid a fresh adapter over it. A
	 * null id yields an empty grid.
	 */
	private void setupGallery() {

		mPhotos.clear();
		
		if(id != null){
			Cursor c = Database.getInstance().assetphoto().getByAsset(id);
			if (c != null) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					mPhotos.add(c.getString(c.getColumnIndex("PicturePath")));
				}
				c.close();
			}
		}

		GridView gridview = (GridView) findViewById(R.id.gridview);
		GridViewAdapter adapter = new GridViewAdapter(this, mPhotos);
		gridview.setAdapter(adapter);
	}

	/**
	 * The new button is shown only on the Photos, Reading and Comment tabs.
	 */
	private void setNewButtonVisible() {
		boolean val = (MENUS[menu.selected].equalsIgnoreCase("PHOTOS")
				|| MENUS[menu.selected].equalsIgnoreCase("READING") || MENUS[menu.selected]
				.equalsIgnoreCase("COMMENT")) ? true : false;
		if (val)
			newBtn.setVisibility(View.VISIBLE);
		else
			newBtn.setVisibility(View.GONE);
	}

	/**
	 * saveState runs before the id is stored, so an asset inserted for the first time here keeps
	 * its new id across recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState();
		outState.putSerializable("_id", id);
	}

	/**
	 * The id is restored first because loadState reads the record by it.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		id = (Long) savedInstanceState
				.getSerializable("_id");
		loadState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveState();
	}

	/**
	 * Collects form values under the asset table's column names, including the AssetConidtionID
	 * key as spelled. Spinner ids are cast to int, and ManufacturerCompanyID receives the
	 * manufacturer text as typed. Dates are stored as null when their picker is empty.
	 */
	private ContentValues getData() {
		ContentValues values = new ContentValues();
		values.put("AssetNo", mAssetNo
				.getText().toString());
		values.put("AssetName", mAssetName
				.getText().toString());
		values.put("Quantity", mQuantity
				.getText().toString());
		values.put("AssetSystemID",
				(int) mAssetSystem.getSelectedItemId());
		values.put("AssetTypeID",
				(int) mAssetType.getSelectedItemId());
		values.put("AssetConidtionID",
				(int) mAssetCondition.getSelectedItemId());
		values.put("SiteID",
				(int) mSite.getSelectedItemId());
		values.put("SiteBuildingID",
				(int) mSiteBuilding.getSelectedItemId());
		values.put("SiteBuildingLevelID",
				(int) mSiteLevel.getSelectedItemId());
		values.put("SiteBuildingLevelRoomID",
				(int) mSiteRoom.getSelectedItemId());
		values.put("Location", mLocation
				.getText().toString());
		values.put("ManufacturerCompanyID",
				mManufacturer.getText().toString());
		values.put("RegistrationNo",
				mRegisrationNo.getText().toString());
		values.put("Rating", mRating
				.getText().toString());
		values.put("SerialNumber",
				mSerialNumber.getText().toString());
		values.put("ModelNumber",
				mModelNumber.getText().toString());
		values.put("AssetSize", mAssetSize
				.getText().toString());
		values.put("Barcode", mBarcode
				.getText().toString());
		values.put("ExpectedLifeYears",
				mExpectedYears.getText().toString());
		values.put("PicturePath", photoFile);
		values.put("ReplacementPrice",
				mReplacementPrice.getText().toString());

		if (mInstallationDate.isDateNull())
			values.putNull("InstallationDate");
		else values.put("InstallationDate", MainLibrary.getStringDate(mInstallationDate.getDate()));
		
		if (mObsoleteDate.isDateNull())
			values.putNull("ObsoleteDate");
		else values.put("ObsoleteDate", MainLibrary.getStringDate(mObsoleteDate.getDate()));
		
		return values;
	}

	/**
	 * Returns false only when the name is blank, and then nothing is written. An insert always
	 * sets Upload to 1. An update sets it only when the values hash differs from the one loadState
	 * stored. For example, editing the serial number changes the hash, so Upload 1 is included.
	 * Because the hash is not refreshed after saving, later updates keep sending Upload 1 until
	 * the next loadState.
	 */
	private boolean saveState() {

		boolean result = true;
		
		String name = mAssetName.getText().toString();

		if (name == null || name.length() == 0)
			return false;

		ContentValues altvalues = getData();

		if (id != null) {
			if (altvalues.hashCode() != hashCode) {
				altvalues.put("Upload", 1);
			}
			Database.getInstance().asset().updateAsset(id, altvalues);
		} else {
			altvalues.put("Upload", 1);
			id = Database.getInstance().asset().createAsset(altvalues);
		}
		
		// Remembers this asset's choices so that the next new asset can be prefilled from them in
		// onCreate.
		if (isNewAsset) {
			Database.getInstance()
					.setting()
					.setSetting("SiteID", mSite.getSelectedItemId());
			Database.getInstance()
					.setting()
					.setSetting("BuildingID",
							mSiteBuilding.getSelectedItemId());
			Database.getInstance().setting()
					.setSetting("LevelID", mSiteLevel.getSelectedItemId());
			Database.getInstance().setting()
					.setSetting("RoomID", mSiteRoom.getSelectedItemId());
			Database.getInstance()
					.setting()
					.setSetting("Barcode",
							mBarcode.getText().toString());
			Database.getInstance()
					.setting()
					.setSetting("AssetSystemID",
							mAssetSystem.getSelectedItemId());
			Database.getInstance()
					.setting()
					.setSetting("AssetTypeID",
							mAssetType.getSelectedItemId());
			Database.getInstance()
					.setting()
					.setSetting("AssetConditionID",
							mAssetCondition.getSelectedItemId());
			Database.getInstance()
					.setting()
					.setSetting("AssetLocation",
							mLocation.getText().toString());
			Database.getInstance()
					.setting()
					.setSetting("Manufacturer",
							mManufacturer.getText().toString());
		}

		return result;
	}

	/**
	 * Fills the form from the stored row, then hashes the filled values as the baseline for
	 * saveState. The hash is taken even when no cursor came back.
	 */
	private void loadState() {

		if (id != null) {

			Cursor c = Database.getInstance().asset().getAsset(id);

			if (c != null) {

				mAssetNo.setText(c.getString(c.getColumnIndex("AssetNo")));
				mAssetName.setText(c.getString(c.getColumnIndex("AssetName")));
				mQuantity.setText(c.getString(c.getColumnIndex("Quantity")));
				mLocation.setText(c.getString(c.getColumnIndex("Location")));
				mRegisrationNo.setText(c.getString(c.getColumnIndex("RegistrationNo")));
				mRating.setText(c.getString(c.getColumnIndex("Rating")));
				mSerialNumber.setText(c.getString(c.getColumnIndex("SerialNumber")));
				mModelNumber.setText(c.getString(c.getColumnIndex("ModelNumber")));
				mAssetSize.setText(c.getString(c.getColumnIndex("AssetSize")));
				mBarcode.setText(c.getString(c.getColumnIndex("Barcode")));
				mExpectedYears.setText(c.getString(c.getColumnIndex("ExpectedLifeYears")));
				mManufacturer.setText(c.getString(c.getColumnIndex("ManufacturerCompanyID")));
				mReplacementPrice.setText(c.getString(c.getColumnIndex("ReplacementPrice")));

				// Spinner selections share one try, so a failure stops the remaining selections
				// without any message.
				try {
					mAssetSystem.setSelection(c.getInt(c.getColumnIndex("AssetSystemID")));
					mAssetType.setSelection(c.getInt(c.getColumnIndex("AssetTypeID")), false);
					mAssetCondition.setSelection(c.getInt(c
							.getColumnIndex("AssetConidtionID")));
					mSite.setSelection(c.getInt(c.getColumnIndex("SiteID")));
					mSiteBuilding.setSelection(c.getInt(c
							.getColumnIndex("SiteBuildingID")));
					mSiteLevel.setSelection(c.getInt(c.getColumnIndex("SiteBuildingLevelID")));
					mSiteRoom.setSelection(c.getInt(c.getColumnIndex("SiteBuildingLevelRoomID")));

				} catch (Exception e) {
				}

				if (!c.isNull(c.getColumnIndex("InstallationDate")))
					mInstallationDate.setDate(MainLibrary.convertDate(c
							.getString(c.getColumnIndex("InstallationDate"))));

				if (!c.isNull(c.getColumnIndex("ObsoleteDate")))
					mObsoleteDate.setDate(MainLibrary.convertDate(c.getString(c
							.getColumnIndex("ObsoleteDate"))));

				photoFile = c.getString(c.getColumnIndex("PicturePath"));
				loadPicture();
				
				// A Scheduled asset keeps its type, system and installation date locked.
				if (c.getInt(c.getColumnIndex("Scheduled")) == 1) {
					mAssetType.setEnabled(false);
					mAssetSystem.setEnabled(false);
					mInstallationDate.setEnabled(false);
				}
				
				// Once the picture is synced, the take-photo and clear-photo buttons are hidden;
				// otherwise both are shown.
				if (!c.isNull(c.getColumnIndex("PictureSynced")) && c.getInt(c.getColumnIndex("PictureSynced")) == 1) {
					mClearPhotoBtn.setVisibility(View.GONE);
					mTakePhotoBtn.setVisibility(View.GONE);
				} else {
					mClearPhotoBtn.setVisibility(View.VISIBLE);
					mTakePhotoBtn.setVisibility(View.VISIBLE);
				}

				c.close();
			}

			hashCode = getData().hashCode();
		}
	}

	/**
	 * Passes the current picture path to the camera, and request code 5 brings the new path back
	 * as the main picture.
	 */
	private void takePicture() {
		Intent intent = new Intent(this, CameraView.class);
		intent.putExtra("filename",
				photoFile);
		startActivityForResult(intent, 5);
	}

	/**
	 * Decodes with a sample size from MainLibrary, so a reduced bitmap is loaded instead of the
	 * full-size image. A null path leaves the view unchanged.
	 */
	private void loadPicture() {

		if (photoFile != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = MainLibrary.calculateSampleSize(200, photoFile);
			Bitmap bitmap = BitmapFactory.decodeFile(photoFile, opt);
			mPhoto.setImageBitmap(bitmap);
		}
	}

	/**
	 * Asks for confirmation first. On yes, the stored column is cleared only when the asset is
	 * saved, the file is deleted, and the path and image are reset.
	 */
	private void clearPicture() {

		if (photoFile != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to clear asset picture?")
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") DialogInterface dialog,
										@SuppressWarnings("unused") int id) {
									if (AssetForm.this.id != null)
										Database.getInstance().asset().clearPicture(AssetForm.this.id);
									File file = new File(photoFile);
									if (file.exists())
										file.delete();
									photoFile = null;
									mPhoto.setImageBitmap(null);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										@SuppressWarnings("unused") int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Errors accumulate into one message. The barcode is checked for duplicates at the chosen site
	 * only when a site is selected and the barcode is not blank. The current asset is excluded by
	 * its id, or 0 when unsaved. Unlike Save, a building is also required here. On success the
	 * asset is saved and JobForm opens with its id as AssetID.
	 */
	private void createDefectJob() {
		String errMsg = "";
		String name = mAssetName.getText().toString();
		
		if(name == null || name.equalsIgnoreCase(""))
			errMsg += "Asset name can not be blank\n"; 
		if(mSite.getSelectedItemId() == 0)
            errMsg += "Site must be selected\n";
		else if(mBarcode != null && !mBarcode.getText().toString().equalsIgnoreCase(""))
			if(Database.getInstance().asset().barcodeExists(mBarcode.getText().toString(), mSite.getSelectedItemId(), id != null ? Long.valueOf(id).intValue() : 0))
				errMsg += "Barcode already exists for this site\n";
		if(mSiteBuilding.getSelectedItemId() == 0)
            errMsg += "Building must be selected\n";
		
		if(errMsg != ""){
			ApplicationLibrary.getInstance().showMessage(this, errMsg);
		} else {
			if(saveState()) {
				Intent intent = new Intent(this, JobForm.class);
				intent.putExtra("AssetID", Long.valueOf(id).intValue());
				// Start job form
				startActivityForResult(intent, 1);
			}
		}
	}
	
	/**
	 * Save runs the same name, site and barcode checks and then finishes. The record is written by
	 * the onPause save that finishing triggers, except in the split path, which saves explicitly
	 * first.
	 */
	public void onClick(View view) {

		if (view == mSaveBtn) {
			
			String errMsg = "";
			String name = mAssetName.getText().toString();
			
			if(name == null || name.equalsIgnoreCase(""))
	            errMsg += "Asset name can not be blank\n"; 
			if(mSite.getSelectedItemId() == 0)
	            errMsg += "Site must be selected\n";
			else if(mBarcode != null && !mBarcode.getText().toString().equalsIgnoreCase(""))
				if(Database.getInstance().asset().barcodeExists(mBarcode.getText().toString(), mSite.getSelectedItemId(), id != null ? Long.valueOf(id).intValue() : 0))
					errMsg += "Barcode already exists for this site\n";
			
			if (errMsg != "")
				ApplicationLibrary.getInstance().showMessage(this, errMsg);
			else {

				// Split Asset
				if (mQuantity.getText().toString() != null
						&& mQuantity.getText().toString().length() > 0
						&& Database.getInstance()
								.setting()
								.getBoolean("AllowAssetSplit", true)) {

					final int quantity = Integer.parseInt(mQuantity.getText()
							.toString());
					// With quantity 3, for example, a Yes answer saves, calls splitAsset(id, 3)
					// and sets the field to "1", so the onPause save writes quantity 1. A No
					// answer finishes without splitting.
					if (quantity > 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Do you want to split asset?")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													@SuppressWarnings("unused") int id) {
												saveState();
												Database.getInstance().asset()
														.splitAsset(AssetForm.this.id, quantity);
												mQuantity.setText("1");
												setResult(RESULT_OK);
												finish();
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													@SuppressWarnings("unused") int id) {
												dialog.cancel();
												setResult(RESULT_OK);
												finish();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						setResult(RESULT_OK);
						finish();
					}
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if (view == mTakePhotoBtn) {
			takePicture();
		} else if (view == mClearPhotoBtn) {
			clearPicture();
		} else if (view == mScanBtn) {
			// The scanned raw value is checked for duplicates at the selected site. A unique value
			// goes into the barcode field and is saved at once; a duplicate only shows a message.
			scanner.startScan()
		            .addOnSuccessListener(
		            		barcode -> {
								String value = barcode.getRawValue();
		            			if(Database.getInstance().asset().barcodeExists(value, mSite.getSelectedItemId(), id != null ? Long.valueOf(id).intValue() : 0))
		            				ApplicationLibrary.getInstance().showMessage(this, "Barcode already exists for this site\n");
		            			else{
		            				mBarcode.setText(value);
		            				saveState();
		            			}
		            		});
		} else if (view == newBtn) {
			// Photos opens the camera without a filename (code 10). Reading adds a value row for
			// the selected type only for a saved asset. Comment saves first, so a blank name
			// blocks it.
			if (MENUS[menu.selected].equalsIgnoreCase("PHOTOS")) {
				Intent intent = new Intent(this, CameraView.class);
				startActivityForResult(intent, 10);
			} else if (MENUS[menu.selected].equalsIgnoreCase("READING") && id != null) {
				Database.getInstance().assetreadingvalue().create(mReadingType.getSelectedItemId());
				refreshReading();
			} else if(MENUS[menu.selected].equalsIgnoreCase("COMMENT")) {
				if (saveState()) {
					addCommentDialog();
				} else ApplicationLibrary.getInstance().showMessage(this, "Asset must be saved to add comment. Save asset then try again.");
			}
		}
	}

	/**
	 * Uses the TechnicianID setting, which defaults to 0, then reloads the comment list and marks
	 * the asset for upload.
	 */
	@Override
	public void sendComment(String comment) {
		int assetID = id != null ? Long.valueOf(id).intValue() : 0;
		int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
		Database.getInstance().assetComment().create(assetID, technicianID, comment);
		
		setupAssetComment();
		Database.getInstance().asset().setUpload(id, 1);
	}
	
	private void addCommentDialog() {
	    // Create and show the dialog.
		AssetCommentDialog opt = new AssetCommentDialog();
		
	    // Any dialog already shown under the same tag is removed in the same transaction before
	    // the new one is shown on the back stack.
	    final FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag("asset_comment_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    opt.show(ft, "asset_comment_dialog");
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 5:
			if (resultCode == RESULT_OK) {
				photoFile = intent
						.getStringExtra("filename");
				loadPicture();

				saveState();
			}
			break;

		case 10:
			// The save is attempted only for an unsaved asset, because || skips it when id is set.
			// If that save fails because the name is blank, the photo is not recorded.
			if (resultCode == RESULT_OK && (id != null || saveState())) {
				// Create photo record
				Database.getInstance()
						.assetphoto()
						.create(Long.valueOf(id).intValue(),
								intent.getStringExtra("filename"));
				
				Database.getInstance().asset().setUpload(id, 1);
				
				setupGallery();
			}

			break;

		case 4:
			if (resultCode == RESULT_OK) {
				setupManufacturer();
			}

			break;
		}
	}

	/**
	 * Every touch reaches the detector before normal dispatch, so swipes over child views still
	 * switch tabs. The detector's return value is ignored.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Gesture callbacks other than onFling do nothing and report the event as unhandled.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/**
	 * Wraps the tab index around after a swipe: going back from Detail gives -1 and becomes 4, and
	 * going forward from Comment gives 5 and becomes 0. The menu is then redrawn and scrolled to
	 * the new tab.
	 */
	private void changeView(){
		ListView category = (ListView) findViewById(R.id.menu);
		if(menu.selected < 0)
			menu.selected = category.getCount() - 1;
		else if(menu.selected >= category.getCount())
			menu.selected = 0;
		category.invalidateViews();
		category.setSelection(menu.selected);
		setNewButtonVisible();
	}
	
	/**
	 * A swipe counts when vertical drift is under 100 px, horizontal travel exceeds 170 px and
	 * horizontal speed exceeds 200. For example, moving from (400,300) to (200,330) at -500 px/s
	 * shows the next tab. Exceptions are swallowed, and false is returned so the fling is not
	 * consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (Math.abs(e1.getY() - e2.getY()) < 100) {
				// Swipe Right -> Left
				if (e1.getX() - e2.getX() > 170 && Math.abs(velocityX) > 200)
				{
					CustomViewFlipper cvf = (CustomViewFlipper) findViewById(R.id.tabview);
					
					cvf.setInAnimation(MainLibrary.inFromRightAnimation());
					cvf.setOutAnimation(MainLibrary.outToLeftAnimation());
					cvf.showNext();
					menu.selected++;
					changeView();
				}
				// Swipe Left -> Right
				else if (e2.getX() - e1.getX() > 170 && Math.abs(velocityX) > 200)
				{
					CustomViewFlipper cvf = (CustomViewFlipper) findViewById(R.id.tabview);
					
					cvf.setInAnimation(MainLibrary.inFromLeftAnimation());
					cvf.setOutAnimation(MainLibrary.outToRightAnimation());
					cvf.showPrevious();
					menu.selected--;
					changeView();
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) { }

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

}

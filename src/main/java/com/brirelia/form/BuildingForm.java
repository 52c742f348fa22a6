/*
 * Shows one building's stored record on three flipper pages (Detail, Contact, Document), chosen
 * either from the menu list or by a horizontal fling. The building id comes from saved instance
 * state or the "_id" intent extra. `loadState` re-reads the building row on every resume and fills
 * the text views and photo. Photos come back from `CameraView` under request code 5 and are
 * written to the building row. The map button opens a geo: URI, and document rows open through an
 * ACTION_VIEW intent. `menu.selected` is the page index shared by menu clicks, flings and
 * `changeView`, and must stay in step with the flipper's displayed child.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.adapter.IndexAdapter;
import com.brirelia.adapter.MenuAdapter;
import com.brirelia.database.Database;
import com.brirelia.widget.CustomViewFlipper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BuildingForm extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	
	/**
	 * The array order is the flipper's child order: position 0 is Detail, 1 is Contact and 2 is
	 * Document, the index `onCreate` uses for the "Document" extra.
	 */
	private static final String[] MENUS = new String[] { "Detail", "Contact", "Document" };
	
	TextView buildingTitleView;
	TextView buildingCode;
	TextView alarmPresent;
	TextView alarmCode;
	TextView keyDetailView;
	TextView operationHourView;
	TextView noteView;
	
	/**
	 * Path of the building photo; null means no photo, and `loadPicture` and `clearPicture` do
	 * nothing while it is null.
	 */
	private String photoFile;
	private Button mBackBtn;
	private Button mMapBtn;
	private Button mTakePhotoBtn;
	private Button mClearPhotoBtn;
	private ImageView mPhoto;
	/**
	 * Stays null until resolved from saved state or intent extras; `setupContact`, `setupDocument`
	 * and `loadState` skip their work while it is null.
	 */
	private Long id = null; 
	private GestureDetector detector;
	private MenuAdapter menu;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.building_form);
        
        // Screen orientation
        if (Database.getInstance().setting().getBoolean("OrientationLock", true)) {
        	if (Database.getInstance().setting().getInt("OrientationType", 1) == 1) {
        		// Portrait mode
        		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        	else {
        		// Landscape mode
        		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        }
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("Building");
        
        mBackBtn = (Button)findViewById(R.id.btn_back);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setText("Back");
        mBackBtn.setOnClickListener(this);
        
        // The layout's "new" toolbar button is reused here as the map button.
        mMapBtn = (Button)findViewById(R.id.btn_new);
        mMapBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_map, 0, 0, 0);
        mMapBtn.setVisibility(View.VISIBLE);
        mMapBtn.setOnClickListener(this);
        
        // Setup menu and listener
        ListView menuView = (ListView)findViewById(R.id.menu);
        menuView.setAdapter(menu = new MenuAdapter(MENUS));
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
				CustomViewFlipper flipper = (CustomViewFlipper)findViewById(R.id.tabview);
				// Tapping the page already shown does nothing; a higher index slides in from the
				// right, e.g. going from 0 to 2 animates rightward and jumps straight to child 2.
				if (position != menu.selected) {
					if (position > menu.selected) {
						flipper.setInAnimation(MainLibrary.inFromRightAnimation());
						flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
			    	} else {
			    		flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
			    		flipper.setOutAnimation(MainLibrary.outToRightAnimation());
			    	}
					menu.selected = position;
			    	flipper.setDisplayedChild(menu.selected);
			    	ListView view = (ListView)findViewById(R.id.menu);
			    	// Redraws the rows so the adapter renders them against the new
			    	// `menu.selected`.
			    	view.invalidateViews();
				}
			}
        });
        
        ListView documentList = (ListView)findViewById(R.id.documentlist);
        documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
				// For a cursor adapter `rowId` is the row's `_id` column, used here as the
				// document id.
				openDocument((int)rowId);
			}        	
        });
        
        buildingTitleView = (TextView)findViewById(R.id.buildingtitle);
        buildingCode = (TextView)findViewById(R.id.buildingcode);
        alarmPresent = (TextView)findViewById(R.id.alarmpresent);
        alarmCode = (TextView)findViewById(R.id.alarmcode);
        keyDetailView = (TextView)findViewById(R.id.keydetail);
        operationHourView = (TextView)findViewById(R.id.operationhours);
        noteView = (TextView)findViewById(R.id.additionalnote);
        
        mTakePhotoBtn = (Button)findViewById(R.id.takephoto);
        mTakePhotoBtn.setOnClickListener(this);
        mClearPhotoBtn = (Button)findViewById(R.id.clearphoto);
        mClearPhotoBtn.setOnClickListener(this);
        mPhoto = (ImageView)findViewById(R.id.photo);
        
        // A saved id wins over the intent, so a recreated activity keeps the building it was
        // showing.
        id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (id == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // `Bundle.getLong` returns 0 when "_id" is absent, so from here on `id` is
                // non-null whenever extras exist.
                id = extras.getLong("_id");
                
                // Check menu
                if (extras.containsKey("Menu")) {
                	String menuName = extras.getString("Menu");
                	if (menuName.equalsIgnoreCase("Document")) {
                		// Two `showNext` calls move the flipper from child 0 to child 2, matching
                		// the selected Document entry.
                		menu.selected = 2;
                		changeView();
                		CustomViewFlipper flipper = (CustomViewFlipper)findViewById(R.id.tabview);
            			flipper.showNext();
            			flipper.showNext();
                	}
                }
            }
        }
        
        // Both lists need `id`, so they are built only after it is resolved.
        setupContact();
        setupDocument();
        
        // Fed from `dispatchTouchEvent`; this activity receives the fling callbacks.
        detector = new GestureDetector(this, this);
    }
    
    /**
     * Binds the building's contacts to `contact_row` rows; `startManagingCursor` ties the cursor's
     * lifetime to the activity instead of closing it here.
     */
    private void setupContact() {
    	if (id != null) {
    		Cursor c = Database.getInstance().siteBuildingContact().getByBuilding(id.intValue());
    		startManagingCursor(c);
    		String[] fields = new String[] { 
    				"ContactName", 
    				"Position", 
    				"Phone",
    				"Mobile",
    		};
    		int[] views = new int[] { R.id.name, R.id.position, R.id.phone, R.id.mobile };
    		IndexAdapter a = new IndexAdapter(this, R.layout.contact_row, c, fields, views, "ContactName");
    		ListView contactList = (ListView)findViewById(R.id.contactlist);
    		contactList.setAdapter(a);
    	}
    }
    
    /**
     * Binds each document's DocumentName to a row; the row's id later drives `openDocument`.
     */
    private void setupDocument() {
    	if (id != null) {
    		Cursor c = Database.getInstance().siteBuildingDocument().getByBuildingID(id);
    		startManagingCursor(c);
    		String[] fields = new String[] { "DocumentName" };
    		int[] views = new int[] { R.id.title };
    		SimpleCursorAdapter a = new SimpleCursorAdapter(this, R.layout.item_row, c, fields, views);
    		ListView contactList = (ListView)findViewById(R.id.documentlist);
    		contactList.setAdapter(a);
    	}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// `saveState` is a no-op; `id` is stored as a Serializable and may be null.
		super.onSaveInstanceState(outState);
		saveState();
		outState.putSerializable("_id", id);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores `id` and refills the views; `onResume`, which follows, reloads them again.
		id = (Long) savedInstanceState.getSerializable("_id");
		loadState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while another screen, such as the
		// camera, was in front.
		loadState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveState();
	}
	
	/**
	 * Called from `onPause` and `onSaveInstanceState`; nothing is written back, because edits
	 * (photo set or cleared) go to the database immediately.
	 */
	private void saveState() {
		// do nothing
	}
	
	/**
	 * Reads only the first matching row and closes the cursor itself, since it is not managed.
	 */
	private void loadState() {
		// Get building info
		if (id != null) {
			Cursor c = Database.getInstance().building().getByBuilding(id.intValue());
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					buildingTitleView.setText(c.getString(c.getColumnIndex("BuildingName")));
					buildingCode.setText(c.getString(c.getColumnIndex("BuildingCode")));
					alarmPresent.setText("No");
					// A null or non-1 AlarmPresent both leave the "No" set above.
					if (!c.isNull(c.getColumnIndex("AlarmPresent"))) {
						if (c.getInt(c.getColumnIndex("AlarmPresent")) == 1)
							alarmPresent.setText("Yes");
					}
					alarmCode.setText(c.getString(c.getColumnIndex("AlarmCode")));
					if (c.getInt(c.getColumnIndex("OwnerHoldsKey")) == 1)
						keyDetailView.setText("Yes");
					else
						keyDetailView.setText("No");
					operationHourView.setText(c.getString(c.getColumnIndex("OperationHours")));
					// The note view shows the Location column, not a note column.
					noteView.setText(c.getString(c.getColumnIndex("Location")));
					photoFile = c.getString(c.getColumnIndex("PicturePath"));
					loadPicture();
				}
				c.close();
			}
		}
	}
	
	/**
	 * Passes the current path (possibly null) as "filename"; request code 5 is matched in
	 * `onActivityResult`.
	 */
	private void takePicture() {
		Intent i = new Intent(this, CameraView.class);
		i.putExtra("filename", photoFile);
		startActivityForResult(i, 5);
	}
	
	private void loadPicture() {
		if (photoFile != null) {
			final int IMAGE_MAX_SIZE = 200;
			BitmapFactory.Options o = new BitmapFactory.Options();
			// `inSampleSize` N decodes at 1/N of the width and height, e.g. 4 turns a
			// 1600-pixel-wide file into 400 pixels; the helper picks N from the 200 limit and the
			// file.
			o.inSampleSize = MainLibrary.calculateSampleSize(IMAGE_MAX_SIZE, photoFile);
			Bitmap bitmap = BitmapFactory.decodeFile(photoFile, o);
			mPhoto.setImageBitmap(bitmap);
		}
	}
	
	private void clearPicture() {
		// With no photo there is nothing to clear, so no dialog is shown.
		if (photoFile == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to clear building photo?")
		.setCancelable(true)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The listener's own `id` parameter shadows the field, hence the qualified
				// `BuildingForm.this.id`; the database path is cleared before the file is deleted.
				if (BuildingForm.this.id != null)
					Database.getInstance().building().clearPicture(BuildingForm.this.id);
				File f = new File(photoFile);
				if (f.exists()) f.delete();
				photoFile = null;
				mPhoto.setImageBitmap(null);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			// Back always reports RESULT_OK to the caller.
			setResult(RESULT_OK);
			finish();
		}
		else if (v == mMapBtn) {
			// Starts from the device's current position and is replaced by the building's stored
			// GPS when its row exists; `Locale.US` keeps the decimal point a '.', e.g.
			// "geo:-33.500000,151.200000" rather than commas that would break the URI.
			String geo = "geo:" + String.format(Locale.US, "%f", ApplicationLibrary.getInstance().getLatitude()) + "," + 
			String.format(Locale.US, "%f", ApplicationLibrary.getInstance().getLongitude());
			Cursor c = Database.getInstance().building().getByBuilding(id.intValue());
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					geo = "geo:" + String.format(Locale.US, "%f", c.getDouble(c.getColumnIndex("GPSLatitude"))) + 
							"," + String.format(Locale.US, "%f", c.getDouble(c.getColumnIndex("GPSLongitude")));
				}
				c.close();
			}
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geo)));
		}
		else if (v == mTakePhotoBtn)
			takePicture();
		else if (v == mClearPhotoBtn)
			clearPicture();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned "filename" is shown first and then persisted, so the next `loadState` reads
		// the same path.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			photoFile = data.getStringExtra("filename");
			loadPicture();
			Database.getInstance().building().updatePicture(id, photoFile);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
		try {
			// A fling counts only if vertical drift is under 100 px, horizontal travel over 170 px
			// and speed over 200 px/s; e.g. x from 400 to 200 is 200 px leftward, so it shows the
			// next page.
			if (Math.abs(start.getY() - finish.getY()) < 100) {
				if (start.getX() - finish.getX() > 170 && Math.abs(velocityX) > 200) {
					// Next
					CustomViewFlipper flipper = (CustomViewFlipper)findViewById(R.id.tabview);
					flipper.setInAnimation(MainLibrary.inFromRightAnimation());
					flipper.setOutAnimation(MainLibrary.outToLeftAnimation());
					flipper.showNext();
					// May go past the last index; `changeView` wraps it, just as `showNext` wraps
					// the flipper from the last child back to the first.
					menu.selected++;
					changeView();
				} else if (finish.getX() - start.getX() > 170 && Math.abs(velocityX) > 200) {
					// Previous
					CustomViewFlipper flipper = (CustomViewFlipper)findViewById(R.id.tabview);
					flipper.setInAnimation(MainLibrary.inFromLeftAnimation());
					flipper.setOutAnimation(MainLibrary.outToRightAnimation());
					flipper.showPrevious();
					menu.selected--;
					changeView();
				}
			}
		} catch (Exception ex) {
		}

		// Returning false never consumes the fling, so child views still see the gesture.
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before the children, so swipes work even over the lists;
		// the event is still dispatched normally afterwards.
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Wraps the index at both ends, e.g. -1 becomes 2 and 3 becomes 0 with three menu rows, then
	 * redraws and scrolls the menu to it.
	 */
	private void changeView() {
		ListView view = (ListView)findViewById(R.id.menu);
		if (menu.selected < 0)
			menu.selected = view.getCount() - 1;
		else if (menu.selected >= view.getCount())
			menu.selected = 0;
		view.invalidateViews();
		view.setSelection(menu.selected);
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Resolves a MIME type from the stored Path column's extension; when `getFileExtensionFromUrl`
	 * returns an empty string the last three characters of the file URI are used instead.
	 */
	private void openDocument(int id) {
		Cursor c = Database.getInstance().siteBuildingDocument().getDocument(id);
		if (c != null) {
			File file = new File(c.getString(c.getColumnIndex("Path")));
			String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			if("".equals(extension)) {
		        String url = Uri.fromFile(file).toString();
		        if(url.length()>=3) {
		            extension = url.substring(url.length()-3, url.length());
		        }
		    }
			String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Intent intent = new Intent();
		    intent.setAction(android.content.Intent.ACTION_VIEW);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    	Uri uri = FileProvider.getUriForFile(BuildingForm.this, BuildingForm.this.getPackageName() + ".provider", file);
			    intent.setDataAndType(uri, mimetype);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    }
		    else
		    	intent.setDataAndType(Uri.fromFile(file), mimetype);

		    // Validate if intent can open
		    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
		             PackageManager.MATCH_DEFAULT_ONLY);
		    // Without a matching activity `startActivity` would throw `ActivityNotFoundException`,
		    // so the document is only logged as unopenable.
		    if (list.isEmpty()) {
		        Log.w("DEBUG", "Can not open file");
		    } else {
		        startActivity(intent);
		    } 
			c.close();
		}
	}
}

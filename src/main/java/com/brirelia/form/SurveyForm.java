/*
 * Shows a job's survey as a side list of questions next to one answer page, and stores each answer
 * in the job survey table as the user moves between pages. refreshList rebuilds the visible list
 * from the database. It hides deeper-level questions until their parent is answered, skips rows up
 * to the target of a list answer's jump, and folds repeated sets of dynamic questions under
 * headers. changeQuestion and setupPage then load the chosen row into the matching input control.
 * saveState writes the answer on every page change and on pause, and also updates the job's
 * completion date. Photos, sketches and defects come from child activities whose results
 * onActivityResult sorts by request code, and completeAndSend hands a fully answered job to
 * SyncForm.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CameraView;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.SketchView;
import com.brirelia.adapter.DefectAdapter;
import com.brirelia.adapter.ImageCaptionAdapter;
import com.brirelia.database.Database;
import com.brirelia.object.Question;
import com.brirelia.widget.CustomDatePicker;
import com.brirelia.widget.CustomEditText;
import com.brirelia.widget.CustomViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The activity is also the click listener for the navigation buttons and its own gesture listener,
 * whose callbacks all decline the event.
 */
public class SurveyForm extends Activity implements OnClickListener, OnGestureListener {
	private LinearLayout mAnswerPanel;
	private LinearLayout mPhotoPanel;
	private LinearLayout mDefectPanel;
	private LinearLayout mExplanationBox;
	private TextView mReference;
	private TextView mQuestion;
	private TextView mExplanation;
	private Button mDefectBtn;
	private Button mPreviousBtn;
	private Button mNextBtn;
	private Button mClearBtn;
	private Button mSaveBtn;
	
	/**
	 * Adapter for the question list. Its public selected index is the shared cursor that
	 * navigation, refreshList and the saved instance state all read and write. refreshList
	 * replaces it with a new instance on each call.
	 */
	private QuestionAdapter menu;
	/**
	 * Pixel offset passed to setSelectionFromTop, so the current question is scrolled to this
	 * distance from the list top rather than to its edge. onCreate overwrites it from settings.
	 */
	private int gridVisibleHeight = 180;
	/**
	 * When true, a question with defects shows its completed tick only once at least one defect
	 * photo exists.
	 */
	private boolean defectRequirePhoto = false;
	
	/**
	 * Visible questions in list order, parallel to the adapter's rows, so menu.selected indexes
	 * this list directly.
	 */
	private ArrayList<Question> mQuestions = null;
	
	/**
	 * Set once the survey is handed to SyncForm, and cleared if the sync returns without success.
	 * While set, the lifecycle callbacks stop saving and reloading answers, so nothing is written
	 * after the job was marked complete.
	 */
	private boolean syncAndclose = false;
	
	/**
	 * Job whose survey is shown. It is read from saved state first, then from the launching
	 * intent.
	 */
	private Long jobID;
	/**
	 * Job survey row id of the page on screen. It stays null until changeQuestion picks a
	 * question, and saveState does nothing while it is null.
	 */
	private Long id;
	private TextView surveyTitleView;
	/**
	 * Answer control type of the current page, set by setupPage. saveState uses it to choose which
	 * widget to read, so it must match the control setupPage built.
	 */
	private String mControlType;
	/**
	 * Parallel lists: the photo path at index n in mPhotos has its caption at index n in
	 * mPhotoCaptions, and the gallery's item positions index both.
	 */
	private Vector<String> mPhotos;
	private Vector<String> mPhotoCaptions;
	private Gallery gallery;
	/**
	 * Drives the half-second auto-advance after an answer; autoNextQuestion creates a new one each
	 * time.
	 */
	private Timer mTimer;
	
	/**
	 * Side list of questions; its item clicks drive page changes.
	 */
	ListView questionList; 
	
	private Button photoBtn;
	private Button sketchBtn;
	
	/**
	 * dispatchTouchEvent feeds it every touch, but all listener callbacks decline, so touches
	 * reach the views unchanged.
	 */
	private GestureDetector detector;
	
	/**
	 * Context menu item ids. The first two belong to the defect list menu and the last two to the
	 * photo gallery menu; onContextItemSelected switches on them.
	 */
	private static final int MENU_DELETE = Menu.FIRST;
	private static final int MENU_PHOTO = Menu.FIRST+1;
	private static final int MENU_DELETE_PHOTO = Menu.FIRST+2;
	private static final int MENU_EDIT_PHOTO = Menu.FIRST+3;
		
	/**
	 * Bundle key for the selected list position, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String COLUMN_MENU_POSITION = "Position";
	
    /**
     * Builds the toolbar and listeners, resolves the job, then calls refreshList(false), which
     * creates the adapter and opens the first question. That call reaches setupPage, so it must
     * come after every view field is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_form);

        // An orientation type of 1 locks portrait and any other value locks landscape; nothing is
        // locked while the lock setting is off.
        if (Database.getInstance().setting().getBoolean("OrientationLock", true) == true) {
 		   if (Database.getInstance().setting().getInt("OrientationType", 1) == 1)
 			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 		   else
 			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        
        // Location monitoring runs for the life of the activity and is stopped in onDestroy.
        ApplicationLibrary.getInstance().startLocationMonitoring(false);
        
        gridVisibleHeight = Database.getInstance().setting().getInt("GridVisibleHeight", 180);
       
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("SURVEY");
        
        // The header's back button is reused as Save. Tapping it finishes the activity, and
        // onPause writes the current answer.
        mSaveBtn = (Button) findViewById(R.id.btn_back);
        mSaveBtn.setVisibility(View.VISIBLE);
        mSaveBtn.setText("Save");
        mSaveBtn.setOnClickListener(this);
        
        LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
        Button btn = new Button(this);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_upload, 0, 0, 0);
        btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		completeAndSend();
        	}
        });
        // Each toolbar button is inserted at index 0, so the last one added comes first: sketch,
        // then camera, then upload.
        toolbar.addView(btn, 0);
        
        MainLibrary.AdjustToolbarButton(btn);
        
        photoBtn = new Button(this);
        photoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_camera, 0, 0, 0);
        photoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraView = new Intent(SurveyForm.this, CameraView.class);
				// Request code 5 makes onActivityResult store the returned file as a photo of the
				// current question.
				startActivityForResult(cameraView, 5);			
			}
		});
        toolbar.addView(photoBtn, 0);
        
        MainLibrary.AdjustToolbarButton(photoBtn);
        
        sketchBtn = new Button(this);
        sketchBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pencil, 0, 0, 0);
        sketchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sketchView = new Intent(SurveyForm.this, SketchView.class);
				// Request code 17 is shared with photo editing; a result whose id extra is zero is
				// stored as a new photo.
				startActivityForResult(sketchView, 17);			
			}
		});
        toolbar.addView(sketchBtn, 0);
        
        MainLibrary.AdjustToolbarButton(sketchBtn);
		
        defectRequirePhoto = Database.getInstance().setting().getBoolean("DefectRequirePhoto", false);
        
        gallery = (Gallery) findViewById(R.id.surveyphoto);
		
        questionList = (ListView)findViewById(R.id.surveymenu);
        questionList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
            	CustomViewFlipper tabView;
            	
            	tabView = (CustomViewFlipper) findViewById(R.id.surveytabview);
				
				// Tapping the row that is already selected does nothing. A row further down slides
				// the new page in from the right and a row further up slides it in from the left.
				if (position != menu.selected) {				
					if (position > menu.selected)  {
						tabView.setInAnimation(MainLibrary.inFromRightAnimation());
						tabView.setOutAnimation(MainLibrary.inFromLeftAnimation());
					} else {
						tabView.setInAnimation(MainLibrary.inFromLeftAnimation());
						tabView.setOutAnimation(MainLibrary.inFromRightAnimation());
					}
						
					// Must be set before changeQuestion, because refreshList reads it to find the
					// question to keep selected after the rebuild.
					menu.selected = position;
					
					tabView.setDisplayedChild(position);
					
					changeQuestion();
				}
            }
        });
        
        mAnswerPanel = (LinearLayout)findViewById(R.id.answer_pnl);
        mPhotoPanel = (LinearLayout)findViewById(R.id.photo_panel);   
        mPhotos = new Vector<String>();
        mPhotoCaptions = new Vector<String>();
        mDefectPanel = (LinearLayout)findViewById(R.id.defect_panel);
        mDefectBtn = (Button)findViewById(R.id.btn_defect);
        mDefectBtn.setOnClickListener(this);
        mPreviousBtn = (Button)findViewById(R.id.btn_previous);
        mPreviousBtn.setOnClickListener(this);
        mNextBtn = (Button)findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        mClearBtn = (Button)findViewById(R.id.btn_clear);
        mClearBtn.setOnClickListener(this);
        mReference = (TextView)findViewById(R.id.reference);
        mQuestion = (TextView)findViewById(R.id.question);
        mExplanation = (TextView)findViewById(R.id.explanation);
        mExplanationBox = (LinearLayout)findViewById(R.id.explanationbox);
        
        Gallery g = (Gallery) findViewById(R.id.surveyphoto);
		g.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showImage(position);
			}
		});
		
		// Menu for a long-pressed photo; the chosen item's position later indexes mPhotos.
		g.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("Photo");
		        menu.add(0, MENU_DELETE_PHOTO, 0, R.string.menu_delete);
		        menu.add(0, MENU_EDIT_PHOTO, 1, R.string.menu_edit);
			}
		});
		
		ListView defectList = (ListView)findViewById(R.id.defect_list);
		defectList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				// The header shows the long-pressed defect's description, looked up by the row id
				// of the defect cursor.
				menu.setHeaderTitle(Database.getInstance().surveydefect().getDefectDescription(info.id));
				menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
				menu.add(0, MENU_PHOTO, 1, R.string.menu_camera);
			}
		});
		defectList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent defectView = new Intent(view.getContext(), DefectForm.class);
				defectView.putExtra("_id", id);
                defectView.putExtra("JobID", jobID);
				// With request code 9, onActivityResult refreshes the defect list when DefectForm
				// returns OK.
				startActivityForResult(defectView, 9);
			}
		});
        
        Bundle extras;
        
        // Saved state takes precedence over the intent, so a recreated activity keeps its job.
        jobID = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("JobID");
		if (jobID == null) {
			extras = getIntent().getExtras(); 					
			jobID = (extras != null) ? extras.getLong("JobID") : null;
		}
		
		surveyTitleView = (TextView)findViewById(R.id.surveytitle);
		
		// The job's survey title goes in the header, so jobID must be resolved by this point.
		surveyTitleView.setText(Database.getInstance().job().getSurveyTitle(jobID.intValue()));
		
        refreshList(false);     
        
        // Created last; from here on, dispatchTouchEvent feeds it every touch.
        detector = new GestureDetector(this, this);
    }
    
    /**
     * Moves to the next question after 500 ms. The TimerTask runs on a background thread, so it
     * calls TimerMethod, which posts Timer_Tick to the UI thread before moveNext touches any view.
     */
    private void autoNextQuestion () {    	
    	mTimer = new Timer();
		
		mTimer.schedule(new TimerTask() {
			public void run() {
				TimerMethod();
		    }
        }, 500);
    }
        
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }
    
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
        	moveNext();
        }
    };
    
    /**
     * Handles taps on list answers; each radio button's tag holds the answer row id set in
     * setupPage. An answer flagged DefectRequired opens the defect dialog instead of advancing.
     * Saving and rebuilding at once makes a jump target or newly revealed child questions appear
     * before the user moves on.
     */
    private OnClickListener radio_listener = new OnClickListener() {
        public void onClick(View v) {
            Integer pos = (Integer)((RadioButton)v).getTag();
                        
            Cursor answer = Database.getInstance().questionanswer().getQuestionAnswer(pos.intValue());
            if (answer != null) {    	
            	if (answer.getInt(answer.getColumnIndex("DefectRequired")) == 1) {
            		mDefectPanel.setVisibility(View.VISIBLE);
            		newDefect();
            	} else {
            		mDefectPanel.setVisibility(View.GONE);
            		autoNextQuestion();
            	}
            	
            	answer.close();
            }
            
            // Saved before the list rebuild, because refreshList reads answers from the database
            // to decide which rows are shown.
            saveState();
            
            refreshList(true);
        }
    };
    
    private OnRatingBarChangeListener rating_listener = new OnRatingBarChangeListener() {
	    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
	    	// Ratings set from code, such as setupPage restoring the stored value, arrive with
	    	// fromUser false and do not advance.
	    	if (fromUser) autoNextQuestion();
	    }
	};
	 
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Button button = (Button)findViewById(R.id.datepicker);
				
				// The picked date becomes the button text, which saveState later stores as the
				// answer.
				button.setText(MainLibrary.formatDate(MainLibrary.getDateFromPicker(view)));
				
				autoNextQuestion();
			}
    };
        
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hours, int minutes) {
			Button button = (Button)findViewById(R.id.timepicker);
			final Date currentDate = MainLibrary.getCurrentDateTime();
			// Only hour and minute come from the picker; they are combined with today's date so
			// formatTime gets a full Date. Picking 14:05, for example, formats today at 14:05.
			final Date updateTime = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getDate(), hours, minutes);
			button.setText(MainLibrary.formatTime(updateTime));
			
			autoNextQuestion();
		}
    };
    
    /**
     * Rebuilds mQuestions from every job survey row in database order and replaces the adapter.
     * With refresh true it first remembers the selected question's id, set index and parent, so
     * the same question stays selected and its set stays expanded. With refresh false it starts at
     * row 0 and opens that page.
     */
    private void refreshList(boolean refresh) {
    	int prevQuestionID = 0;
    	int setIndex = 0, parentID = 0, prevSetIndex = 0;
    	int mTabIndex = 0;
    	
    	// An index past the end, as after moveNext from the last row, fails this test, so
    	// mTabIndex stays 0 and the selection wraps to the first row. A negative index, as after
    	// movePrevious from row 0, is taken as the last row.
    	if (refresh && menu.selected < mQuestions.size()) {
    		int i = menu.selected;
    		if (i < 0)
    			i = mQuestions.size() - 1;
    		
    		mTabIndex = i;
    		
    		Question q = mQuestions.get(i);
    		if (q != null) {
    			setIndex = q.getIndex();
    			parentID = q.getParentID();
    			prevQuestionID = q.getJobSurveyID();
    		}
    	}
    	
    	// A new list is built instead of clearing the old one, so the previous adapter keeps its
    	// items until the new adapter is set.
    	mQuestions = new ArrayList<Question>();
    	
    	// Deepest level allowed into the list: a deeper row is hidden, and an answered row allows
    	// one level below its own. With A (level 1, answered), B (2), C (1, empty), D (2): A
    	// raises it to 2, B passes, C lowers it to 1, so D is hidden.
    	int mQuestionLevel = 1;
    	// Question the selected list answer jumps to; questions before it are skipped
    	int mCurrentQuestionID = 0;
    	
    	Cursor question = Database.getInstance().jobsurvey().getQuestionByJobID(jobID);
        question.moveToFirst();
		while (!question.isAfterLast()) {
						
			if (question.getInt(question.getColumnIndex("QuestionLevel")) <= mQuestionLevel) {
				mQuestionLevel = question.getInt(question.getColumnIndex("QuestionLevel"));
				String cType = question.getString(question.getColumnIndex("ControlType"));
				
				// While a jump is pending, rows are skipped until the one whose SurveyQuestionID
				// equals the target; that row clears the jump and is shown.
				if (mCurrentQuestionID == 0 || mCurrentQuestionID == question.getInt(question.getColumnIndex("SurveyQuestionID"))) {
					mCurrentQuestionID = 0;
					
					// Rows under a dynamic parent come in numbered sets. The first row of each set
					// becomes a header showing "(set) reference" and "question : answer". The
					// other rows appear only for the set holding the remembered selection. For
					// example, sets 1 and 2 with rows a and b, and 2a selected, give: header 1,
					// header 2 expanded, 2b.
					if (!question.isNull(question.getColumnIndex("ParentID")) && Database.getInstance().question().isQuestionDynamicType(question.getInt(question.getColumnIndex("ParentID")))) {
						if (prevSetIndex != question.getInt(question.getColumnIndex("SetIndex"))) {
							Question q = new Question();
	        				q.setJobSurveyID(question.getInt(question.getColumnIndex("_id")));
	        				q.setReferenceNo(String.format("(%d) %s", question.getInt(question.getColumnIndex("SetIndex")), question.getString(question.getColumnIndex("ReferenceNo"))));
	        				q.setQuestion(String.format("%s : %s", question.getString(question.getColumnIndex("Question")), question.isNull(question.getColumnIndex("Answer")) ? "" : question.getString(question.getColumnIndex("Answer"))));
	        				q.setHasDefect(question.getInt(question.getColumnIndex("TotalDefect")) > 0);
	        				q.setParentID(question.getInt(question.getColumnIndex("ParentID")));
	        				q.setIndex(question.getInt(question.getColumnIndex("SetIndex")));
	        				// Marks the header of the set that holds the remembered selection,
	        				// which makes the adapter draw the collapse icon.
	        				q.setExpand(question.getInt(question.getColumnIndex("SetIndex")) == setIndex && parentID == question.getInt(question.getColumnIndex("ParentID")));
	        				q.setHeader(true);
	        				mQuestions.add(q);
						} else if (setIndex == question.getInt(question.getColumnIndex("SetIndex")) && parentID == question.getInt(question.getColumnIndex("ParentID"))) {
							Question q = new Question();
	        				q.setJobSurveyID(question.getInt(question.getColumnIndex("_id")));
	        				q.setReferenceNo(String.format("(%d) %s", question.getInt(question.getColumnIndex("SetIndex")), question.getString(question.getColumnIndex("ReferenceNo"))));
	        				q.setQuestion(question.getString(question.getColumnIndex("Question")));
	        				q.setHasDefect(question.getInt(question.getColumnIndex("TotalDefect")) > 0);
	        				q.setParentID(question.getInt(question.getColumnIndex("ParentID")));
	        				q.setIndex(question.getInt(question.getColumnIndex("SetIndex")));	        				
	        				mQuestions.add(q);
						}
						
						// Updated for every set row that reaches this branch, shown or not, so the
						// next row of the same set is not taken for a new header.
						prevSetIndex = question.getInt(question.getColumnIndex("SetIndex"));	        				
					} else {
						Question q = new Question();
	    				q.setJobSurveyID(question.getInt(question.getColumnIndex("_id")));
	    				q.setReferenceNo(question.getString(question.getColumnIndex("ReferenceNo")));
	    				q.setQuestion(question.getString(question.getColumnIndex("Question")));
	    				q.setHasDefect(question.getInt(question.getColumnIndex("TotalDefect")) > 0);	        				
	    				mQuestions.add(q);
	    				
	    				// Reset so that a set following a plain question always starts with a
	    				// header, even if its index equals the last set seen.
	    				prevSetIndex = 0;
					}
					
					if (mCurrentQuestionID == 0) {
				    	// A list answer whose NextQuestionID is non-zero starts a jump; a zero
				    	// NextQuestionID leaves none.
				    	if (cType.compareToIgnoreCase("list") == 0) {
				    		int ansID = question.getInt(question.getColumnIndex("Answer"));
				    		
				    		Cursor answer = Database.getInstance().questionanswer().getQuestionAnswer(ansID);
				            if (answer != null) {    	
				            	if (answer.getCount() > 0) 
				            		mCurrentQuestionID = answer.getInt(answer.getColumnIndex("NextQuestionID"));
				            	answer.close();
				            }  
				    	}
				    	
				    	// Any non-empty answer, of any control type, opens the next level for the
				    	// rows that follow.
				    	String answer = question.getString(question.getColumnIndex("Answer"));
						if (answer != null && answer.length() > 0)
							mQuestionLevel = question.getInt(question.getColumnIndex("QuestionLevel"))+1;
					}						    	
				}	
			}
			
			// Records where the remembered question lands. This is the index of the last entry
			// added: the question itself, or the entry before it if the question was hidden or
			// folded into a collapsed set.
			if (prevQuestionID == question.getInt(question.getColumnIndex("_id")))
				mTabIndex = mQuestions.size()-1;
				
			question.moveToNext();
		}
		question.close();
		
		if (refresh) {
        	menu = new QuestionAdapter(this, R.layout.survey_menu_row, mQuestions);
	        questionList.setAdapter(menu);
	        
	        questionList.invalidateViews();
	        
	        // A new adapter starts with selected 0, so the remembered index has to be set after it
	        // is created.
	        menu.selected = mTabIndex;
	        questionList.setSelection(menu.selected);
        } else {
        	// First build: selection starts at row 0 and changeQuestion loads its page.
        	menu = new QuestionAdapter(this, R.layout.survey_menu_row, mQuestions);
	        questionList.setAdapter(menu);
	        
	        changeQuestion();
        }
    }
    
    /**
     * Saves the page being left, rebuilds the list because that answer may reveal, hide or jump
     * questions, then loads the newly selected row into id and the page. Callers set menu.selected
     * beforehand. saveState must run before id is replaced, or the answer would be written to the
     * new row.
     */
    private void changeQuestion() {
        saveState();
        refreshList(true);
        
        // Wraps an index still outside the rebuilt list: below 0 goes to the last row, past the
        // end to the first.
        if (menu.selected < 0) {
        	menu.selected = questionList.getCount() - 1;
        } else if (menu.selected >= questionList.getCount()) {
        	menu.selected = 0;
        }
        
        if (menu.selected < mQuestions.size()) {
        	Question q = mQuestions.get(menu.selected);
			if (q != null)
				id = Long.valueOf(q.getJobSurveyID());
			
			setupPage();
	        questionList.invalidateViews();
	        // Puts the current row gridVisibleHeight pixels below the list top.
	        questionList.setSelectionFromTop(menu.selected, gridVisibleHeight);
        }
    }
        
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int defectCount;
		ListView defectList;
		SimpleCursorAdapter adapter;
		ViewGroup.LayoutParams param;
				
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
        	case MENU_DELETE:
        		Database.getInstance().surveydefect().deleteDefect(info.id);
        		
        		defectList = (ListView)findViewById(R.id.defect_list);
        		adapter = (SimpleCursorAdapter) defectList.getAdapter();
        		// After a delete, the cursor is requeried and the list is resized to fit all rows.
        		// Each row is measured unconstrained and given 10 px of spacing, so rows of 40 and
        		// 52 px give 102 px. With no defects left the list shrinks to 30 px and list
        		// answers are enabled again.
        		adapter.getCursor().requery();
        		param = defectList.getLayoutParams();
        		// Counted from the database for the current row, while the loop measures the rows
        		// of the requeried cursor.
        		defectCount = Database.getInstance().surveydefect().getTotalDefect(id);
        	    if (defectCount > 0) {
        	    	SetListState(false);
        	    	int height = 0;
        	    	for (int i = 0; i < adapter.getCursor().getCount(); i ++) {
	        		   View v = adapter.getView(i, null, null);
	        		   v.measure(0,0);
	        		   height = height + v.getMeasuredHeight() + 10;
        	    	}
        	    	param.height = height;
        	    } else {
        	    	SetListState(true);
        			param.height = 30;
        	    }
        	    defectList.setLayoutParams(param);
        	    // The gallery is reloaded so the captions of defect photos renumber to the new
        	    // list positions.
        	    refreshGallery();
	            return true;
	            
        	case MENU_PHOTO:
				Intent cameraView = new Intent(SurveyForm.this, CameraView.class);
				// The defect's id is passed to the camera so that the request 8 result links the
				// photo to that defect.
				cameraView.putExtra("ID", info.id);
				startActivityForResult(cameraView, 8);
	            return true;
	            
	        case MENU_DELETE_PHOTO:
	        	String path = mPhotos.elementAt(info.position);
	        	
	        	// The database row is removed before the file, and a file that no longer exists is
	        	// ignored.
	        	Database.getInstance().surveyphoto().deleteByPath(path);
	        	
	        	File fileDelete = new File(path);
	        	if (fileDelete.exists())
	        		fileDelete.delete();
	        	
	        	refreshGallery();
	            return true;
	           
	        case MENU_EDIT_PHOTO:
				// Reuses the path variable from the delete case; both cases index mPhotos by
				// gallery position.
				path = mPhotos.elementAt(info.position);
				
				Intent sketchView = new Intent(SurveyForm.this, SketchView.class);
				sketchView.putExtra("filename", path);
				// A non-zero id marks an edit of an existing photo, so a result carrying it only
				// flags that path for upload instead of adding a new row.
				sketchView.putExtra("id", Long.valueOf(1));
				startActivityForResult(sketchView, 17);
	            return true;
	        
        }    
		
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (!syncAndclose) {
			saveState();
			
			outState.putSerializable("JobID", jobID);
	        outState.putSerializable("_id", id);
	        outState.putInt(COLUMN_MENU_POSITION, menu.selected);
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (!syncAndclose) {
	        jobID = (Long) savedInstanceState.getSerializable("JobID");
			id = (Long) savedInstanceState.getSerializable("_id");
	        // menu already exists here because onCreate ran refreshList(false).
	        menu.selected = savedInstanceState.getInt(COLUMN_MENU_POSITION);
	        
	        loadState();
        }
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		if (!syncAndclose) {
			loadState();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (!syncAndclose) {
			saveState();
		}
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		ApplicationLibrary.getInstance().stopLocationMonitoring();
	}
		
	/**
	 * Reads the answer from the widget matching mControlType, writes it to the current job survey
	 * row, then recomputes whether the job is complete. A control with no value yields null, such
	 * as an unset rating or an unchecked list. A list stores the answer row id from the checked
	 * button's tag, and a rating stores its float text, such as "3.0".
	 */
	private void saveState() {
		if (id != null) {
			ContentValues newData;
			String mAnswer = null;
			
			if (mControlType.compareTo("text") == 0) {
				EditText textEdit = (EditText)findViewById(R.id.textedit);
				mAnswer = textEdit.getText().toString();						
			} else if (mControlType.compareTo("number") == 0) {
				EditText textEdit = (EditText)findViewById(R.id.numberedit);
				mAnswer = textEdit.getText().toString();
			} else if (mControlType.compareTo("rating") == 0) {
				RatingBar rating = (RatingBar)findViewById(R.id.rating);
				if (rating.getRating() > 0) {
					mAnswer = Float.toString(rating.getRating());
				}
			} else if (mControlType.compareTo("list") == 0) {
				RadioGroup group = (RadioGroup)findViewById(R.id.answerlist);
				if (group.getCheckedRadioButtonId() != -1) {
					RadioButton button = (RadioButton)findViewById(group.getCheckedRadioButtonId());
					int pos = (Integer)button.getTag();
				
					mAnswer = Integer.toString(pos);
				}
			} else if (mControlType.compareTo("dynamic") == 0) {
				// Sets are created or removed before the count is stored, so the rows already
				// exist when the list is rebuilt.
				manageDynamicQuestion();
				
				EditText textEdit = (EditText)findViewById(R.id.numberedit);
				mAnswer = textEdit.getText().toString();
			} else if (mControlType.compareTo("date") == 0) {
				Button button = (Button)findViewById(R.id.datepicker);
				mAnswer = button.getText().toString();
			} else if (mControlType.compareTo("time") == 0) {
				Button button = (Button)findViewById(R.id.timepicker);
				mAnswer = button.getText().toString();
			} else if (mControlType.compareTo("datetime") == 0) {
				CustomDatePicker dateControl = (CustomDatePicker)findViewById(R.id.datetimepicker);
				if (!dateControl.isDateNull()) {
					mAnswer = MainLibrary.formatDateTime(dateControl.getDate());						
				}
			} else if (mControlType.compareTo("none") == 0) { // Just to trigger complete flag
				// A single space counts as an answer, so a question with no input becomes complete
				// once it has a photo.
				mAnswer = (mPhotos.size() > 0) ? " " : "";
			}
			
			newData = new ContentValues();
			
			newData.put("Answer", mAnswer);
			// Written on every save, null included, so clearing a widget also clears the stored
			// answer.
			Database.getInstance().jobsurvey().updateSurvey(id, newData);
			autoCompleteSurvey();
		}
	}
		
	private void loadState() {
		setupPage();
	}
	
	/**
	 * Returns the 1-based position of a defect id in the defect list's current cursor, or 0 if it
	 * is absent or reading fails. For ids 12, 15 and 20, id 15 gives 2. It scans the whole cursor
	 * and leaves it after the last row.
	 */
	private int getDefectPosition(int id) {
		int pos = 0;
		
		try {
			ListView defectList = (ListView)findViewById(R.id.defect_list);
			DefectAdapter adapter = (DefectAdapter)defectList.getAdapter();
			// Skipped when no defect list is loaded yet or its cursor is closed.
			if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
				adapter.getCursor().moveToFirst();
				while (!adapter.getCursor().isAfterLast()) {		
					if (adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("_id")) == id)
						pos = adapter.getCursor().getPosition()+1;
					
					adapter.getCursor().moveToNext();
				}
			}
		} catch (Exception e) {				
			Log.w("DEBUG", e.getMessage());
		}
			
		return pos;
	}
	
	/**
	 * Reloads the current question's photos into the parallel path and caption lists and gives the
	 * gallery a new adapter. A photo linked to a defect is captioned with that defect's list
	 * number, so the defect list must already hold this question's defects; setupPage ensures this
	 * by calling refreshDefect first.
	 */
	private void refreshGallery() {
		String fileName = "";
		int id = 0;
		
		mPhotos.clear();
		mPhotoCaptions.clear();
		// The local id shadows the field, so the field is read through this.
		Cursor imageCursor = Database.getInstance().surveyphoto().getBySurvey(this.id.intValue());
		if (imageCursor != null) {
			imageCursor.moveToFirst();
			while (!imageCursor.isAfterLast()) {
				fileName = imageCursor.getString(imageCursor.getColumnIndex("PicturePath"));
				
				mPhotos.add(fileName);
				
				String caption = "";
				// Plain photos have no defect link and keep an empty caption.
				if (!imageCursor.isNull(imageCursor.getColumnIndex("JobSurveyDefectID"))) {
					id = imageCursor.getInt(imageCursor.getColumnIndex("JobSurveyDefectID"));
					
					caption = String.valueOf(getDefectPosition(id));
				}
				mPhotoCaptions.add(caption);
				
				imageCursor.moveToNext();
			}
			imageCursor.close();
		}
        
        gallery.setAdapter(new ImageCaptionAdapter(this, mPhotos, mPhotoCaptions));
        
        // Opens on the middle photo, for example index 2 of 5.
        if (mPhotos.size() > 0)
            gallery.setSelection(mPhotos.size()/2);
	}
	
	/**
	 * Enables or disables every answer button of a list question, and the Clear button. It expects
	 * a RadioGroup as the first child of the list control.
	 */
	private void SetListState(boolean enable) {
		RadioGroup group;
		LinearLayout controlGroup = (LinearLayout)findViewById(R.id.list_control);
		if (controlGroup.getChildCount() > 0) {
			group = (RadioGroup)controlGroup.getChildAt(0);
				
			for (int i = 0; i < group.getChildCount(); i ++) {
				View button = group.getChildAt(i);
				button.setEnabled(enable);
			}
		}
		
		mClearBtn.setEnabled(enable);
	}
	
	/**
	 * Loads this row's defects, also matched by question and the job's schedule location, into the
	 * defect list. It sizes the list to show every row, measuring them as the delete case does.
	 * While defects exist, the answer cannot be changed or cleared and the defect panel is shown.
	 */
	private void refreshDefect() {
		int questionID = Database.getInstance().jobsurvey().getQuestionID(id);
		long old_location_id = Database.getInstance().job().getSurveyScheduleLocationID(jobID);
		
		Cursor defect = Database.getInstance().surveydefect().getSurveyDefectByQuestionID(id, questionID, old_location_id);
		// startManagingCursor ties the cursor to the activity lifecycle, so it is not closed here.
		startManagingCursor(defect);
   		
		DefectAdapter adapter = new DefectAdapter(this, defect);
		ListView defectList = (ListView)findViewById(R.id.defect_list);
		defectList.setAdapter(adapter);
		ViewGroup.LayoutParams param = defectList.getLayoutParams();
		int defectCount = Database.getInstance().surveydefect().getTotalDefect(id);
	    if (defectCount > 0) {
	    	SetListState(false);
	    			    		
	    	int height = 0;
	    	for (int i = 0; i < defect.getCount(); i ++) {
	    		View v = adapter.getView(i, null, null);
	    		v.measure(0,0);
	    		height = height + v.getMeasuredHeight() + 10;
        	}
	    	
	    	param.height = height;
	    	
	    	if (mDefectPanel.getVisibility() != View.VISIBLE)
	    		mDefectPanel.setVisibility(View.VISIBLE);
	    } else {
	    	SetListState(true);
	    	param.height = 30;
	    }
	    defectList.setLayoutParams(param);
	}
	
	/**
	 * Fills the page for the current id. It sets the question text and explanation, shows the
	 * photo and sketch buttons allowed by the answer type, then builds the one control matching
	 * that type, preloaded with the stored answer. Defects and the gallery load last. It does
	 * nothing while id is null.
	 */
	private void setupPage()  {
		LinearLayout controlGroup = null;
		
		if (id != null) {			
			Cursor data = Database.getInstance().jobsurvey().getByJobSurvey(id);
			if (data != null && data.getCount() > 0) {
				// The job survey row points to its question row, which supplies the reference,
				// text, explanation, answer type and MaxValue.
				Cursor question = Database.getInstance().question().getQuestion(data.getInt(data.getColumnIndex("SurveyQuestionID")));
								
				mReference.setText(question.getString(question.getColumnIndex("ReferenceNo")));
				mQuestion.setText(question.getString(question.getColumnIndex("Question")));
				mExplanation.setText(question.getString(question.getColumnIndex("Explanation")));				
				if (mExplanation.getText().length() > 0)
					mExplanationBox.setVisibility(View.VISIBLE);					
				else
					mExplanationBox.setVisibility(View.GONE);
				
				int atype = question.getInt(question.getColumnIndex("AnswerTypeID"));
				int max_value = question.getInt(question.getColumnIndex("MaxValue"));
				
				question.close();
				// The answer type row supplies the control type and whether photos and sketches
				// are allowed.
				question = Database.getInstance().answertype().getAnswerType(atype);
				
				if (question != null) {
					mControlType = question.getString(question.getColumnIndex("ControlType"));  
					
					int photo = 0;
					int sketch = 0;
					
					photo = question.getInt(question.getColumnIndex("Photo"));
					if (photo == 1)	{			
						photoBtn.setVisibility(View.VISIBLE);
						photo = 1;
					} else {
						photoBtn.setVisibility(View.GONE);
						photo = 0;	
					}
					
					sketch = question.getInt(question.getColumnIndex("Sketch"));
					if (sketch == 1)	{			
						sketchBtn.setVisibility(View.VISIBLE);
						sketch = 1;
					} else {
						sketchBtn.setVisibility(View.GONE);
						sketch = 0;
					}
										
					// The photo panel is hidden only when the answer type allows neither photos
					// nor sketches.
					if (photo == 0 && sketch == 0)	{	
						mPhotoPanel.setVisibility(View.GONE);					
					} else {
						mPhotoPanel.setVisibility(View.VISIBLE);					
					}
					
					question.close();
				}
				
				// Hides every control group and the defect panel so that only the group chosen
				// below becomes visible; the list branch may show the defect panel again.
				resetControl();
				
				if (mControlType.compareTo("text") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.text_control);
					
					EditText textEdit = (EditText)findViewById(R.id.textedit);
					textEdit.setText(data.getString(data.getColumnIndex("Answer")));
					// Done or Next on the keyboard advances the page; returning false lets the
					// editor still handle the action.
					textEdit.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
								autoNextQuestion();
							}
							
							return false;
						}
						
					});
				} else if (mControlType.compareTo("number") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.number_control);
																
					CustomEditText textEdit = (CustomEditText)findViewById(R.id.numberedit);
					// The number field is shared with dynamic questions, which add a range filter,
					// so any filter is cleared here.
					textEdit.setFilters(new InputFilter[]{});
					textEdit.setText(data.getString(data.getColumnIndex("Answer")));
					textEdit.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
								autoNextQuestion();
							}
							
							return false;
						}
						
					});
				} else if (mControlType.compareTo("rating") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.rating_control);
					
					RatingBar rating = (RatingBar)findViewById(R.id.rating);
					rating.setNumStars(max_value);
					rating.setStepSize(1.0F);
					// Stored ratings are float text such as "3.0"; MaxValue sets the number of
					// stars, with one star per step.
					rating.setRating(data.getFloat(data.getColumnIndex("Answer")));
					rating.setOnRatingBarChangeListener(rating_listener);
				} else if (mControlType.compareTo("list") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.list_control);
					
					RadioGroup group = (RadioGroup)findViewById(R.id.answerlist);			    				    
				    
					// One radio button per answer of this question, in cursor order, each tagged
					// with its answer row id. The button equal to the stored answer is checked
					// and, if that answer requires defects, the defect panel is shown again.
					Cursor q = Database.getInstance().questionanswer().getByQuestion(Database.getInstance().jobsurvey().getQuestionID(id));
				    q.moveToFirst();
					
			        group.removeAllViews();
			        group.clearCheck();
			        while (!q.isAfterLast()) {
				    	RadioButton rb = new RadioButton(this);
				    	rb.setText(q.getString(q.getColumnIndex("SurveyAnswerDesc")));
				    	rb.setTag(Integer.valueOf(q.getInt(q.getColumnIndex("_id"))));
				    	rb.setOnClickListener(radio_listener);
				    	group.addView(rb);
				    	
				    	if (q.getInt(q.getColumnIndex("_id")) == data.getInt(data.getColumnIndex("Answer"))) {
				    		group.check(rb.getId());
				    		
				    		if (q.getInt(q.getColumnIndex("DefectRequired")) == 1)	{			
				    			mDefectPanel.setVisibility(View.VISIBLE);
				    		}
				    	}
			        	
			        	q.moveToNext();
			        }
			        
			        q.close();
				} else if (mControlType.compareTo("dynamic") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.number_control);
					
					CustomEditText textEdit = (CustomEditText)findViewById(R.id.numberedit);
					// The answer here is the number of sets to create, limited to the range 0 to
					// MaxValue.
					textEdit.setFilters(new InputFilter[] { new InputFilterMinMax(0, max_value)});
					textEdit.setText(data.getString(data.getColumnIndex("Answer")));
					textEdit.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
								autoNextQuestion();
							}
							
							return false;
						}
						
					});
				} else if (mControlType.compareTo("date") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.date_control);
					
					Button button = (Button)findViewById(R.id.datepicker);
					button.setText(data.getString(data.getColumnIndex("Answer")));
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Button button = (Button)v;
							
							Calendar c = Calendar.getInstance();
							// The dialog opens on the date currently shown in the button text.
							Date d = MainLibrary.stringToDate(button.getText().toString());						
							c.setTime(d);
							
							DatePickerDialog mDateDialog = 
								   new DatePickerDialog(v.getContext(),
												    	mDateSetListener,				    										 
												    	c.get(Calendar.YEAR),
												    	c.get(Calendar.MONTH),
												    	c.get(Calendar.DAY_OF_MONTH));
							
							mDateDialog.show();
						}
					});
				} else if (mControlType.compareTo("time") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.time_control);
					
					Button button = (Button)findViewById(R.id.timepicker);
					button.setText(data.getString(data.getColumnIndex("Answer")));
					button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {							
							Button button = (Button)v;
							Date d = MainLibrary.stringToTime(button.getText().toString());
							
							TimePickerDialog mTimeDialog = 
								   new TimePickerDialog(v.getContext(),
									   				 	mTimeSetListener,
									   				 	d.getHours(),
									   				 	d.getMinutes(),
									   				 	false);
							
							mTimeDialog.show();
						}
					});
				} else if (mControlType.compareTo("datetime") == 0) {
					controlGroup = (LinearLayout)findViewById(R.id.datetime_control);
					
					CustomDatePicker dateControl = (CustomDatePicker)findViewById(R.id.datetimepicker);
					dateControl.setShowClearBtn(false);
					// Cleared first so a page with no stored value does not show the previous
					// page's date.
					dateControl.clearDate();
					
					String dateString = data.getString(data.getColumnIndex("Answer"));
					if (dateString != null && dateString.length() > 0) {
						dateControl.setDate(MainLibrary.stringToDateTime(dateString));						
					}
				} else if (mControlType.compareTo("none") == 0) {
					// Questions without input hide the whole answer panel; resetControl shows it
					// again for the next page.
					mAnswerPanel.setVisibility(View.GONE);
				}
				
				if (controlGroup != null)
					controlGroup.setVisibility(View.VISIBLE);
				
				data.close();
				
				refreshDefect();
				refreshGallery();
			}
		}
	}
	
	/**
	 * Makes the job's sets of child questions match the count typed for a dynamic question. Each
	 * missing set from 1 to count gets one new row per child question, with ids counting down from
	 * getMinID. For example, count 2, three child questions and set 1 existing give set 2 the rows
	 * min-1, min-2 and min-3. removeExtraSet then receives the count, even when it is 0.
	 */
	private void manageDynamicQuestion() {
		if (id != null) {
			int count = 0;
			CustomEditText textEdit = (CustomEditText)findViewById(R.id.numberedit);					
			// An empty field counts as zero sets.
			if (textEdit.getText().toString().trim().length() > 0)
				count = Integer.parseInt(textEdit.getText().toString());
			
			int min_id = Database.getInstance().jobsurvey().getMinID();
			
			int parentID = 0;
			Cursor survey = Database.getInstance().jobsurvey().getByJobSurvey(id);
			if (survey != null) {
				parentID = survey.getInt(survey.getColumnIndex("SurveyQuestionID"));
				survey.close();
				survey = null;
			}
			
			// Nothing is created or removed when the current row's question cannot be found.
			if (parentID > 0) {
				Cursor questionList = Database.getInstance().question().getChildQuestion(parentID);
				if (questionList != null) {
					ContentValues newData;
					
					for (int i=1; i<= count; i++) {
						if (!Database.getInstance().jobsurvey().checkSetExists(jobID.intValue(), parentID, i)) {
							questionList.moveToFirst();		
							while (!questionList.isAfterLast()) {
								min_id = min_id-1;
								
								newData = new ContentValues();
								newData.put("_id", Integer.valueOf(min_id));
								newData.put("JobID", jobID);
								newData.put("SurveyQuestionID", Integer.valueOf(questionList.getInt(questionList.getColumnIndex("_id"))));
								newData.put("SetIndex", Integer.valueOf(i));
								
								Database.getInstance().jobsurvey().createSurvey(newData);
								
								questionList.moveToNext();
							}
						}
					}
					
					questionList.close();
				}
				
				Database.getInstance().jobsurvey().removeExtraSet(jobID.intValue(), parentID, count);
			}
		}
	}
	
	/**
	 * Returns the page to a neutral state before setupPage picks a control: answer panel shown,
	 * defect panel and every control group hidden, answer buttons and Clear enabled.
	 */
	private void resetControl() {
		mAnswerPanel.setVisibility(View.VISIBLE);
		mDefectPanel.setVisibility(View.GONE);
		
		LinearLayout control = (LinearLayout)findViewById(R.id.text_control);
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.number_control);						
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.rating_control);						
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.list_control);
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.datetime_control);
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.date_control);
		control.setVisibility(View.GONE);
		
		control = (LinearLayout)findViewById(R.id.time_control);
		control.setVisibility(View.GONE);
		
		SetListState(true);
		mClearBtn.setEnabled(true);
	}
		
	/**
	 * Joins the ids of the questions now in the list into a comma list, so 4, 7 and 9 give
	 * "4,7,9", and asks which of them are unanswered. With none left, the job gets the current
	 * CompletedDate and Upload 1; otherwise its CompletedDate is cleared. Only listed questions
	 * count, so rows hidden by levels, jumps or collapsed sets do not hold completion back.
	 */
	private void autoCompleteSurvey() {
		Question question = null;
		
		String des = "";				
		for (int i = 0; i < mQuestions.size(); i++) {
			question = mQuestions.get(i);
			if (des != "") des = des + ",";
			des = des + String.valueOf(question.getJobSurveyID());
		}
		
		Cursor data = Database.getInstance().jobsurvey().getUncompletedQuestion(des);
		if (data != null) {
			ContentValues newData = new ContentValues();
			
			if (data.getCount() == 0) {
				newData.put("CompletedDate", MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
				newData.put("Upload", Integer.valueOf(1));
			} else
				newData.putNull("CompletedDate");
			
			// The job table is updated by its primary id, looked up from the job id.
			int ID = Database.getInstance().job().getPrimaryID(jobID);
			
			Database.getInstance().job().updateJob(ID, newData);
			
			data.close();
			data = null;
		}
	}
	
	/**
	 * Draws one question per row with its reference, text and state icons, and highlights the
	 * selected row. selected is read here and written by navigation.
	 */
	public class QuestionAdapter extends ArrayAdapter<Question> {

		private ArrayList<Question> items;
		public int selected;
		private Bitmap mIconCompleted;
		private Bitmap mIconExpand;
		private Bitmap mIconCollapse;
		private Bitmap mIconBullet;
		
        public QuestionAdapter(Context context, int textViewResourceId, ArrayList<Question> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.selected = 0;
                
                // Icons are decoded once per adapter and shared by every row.
                mIconCompleted = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tick);
        		mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.expander_ic_maximized);
        		mIconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.expander_ic_minimized);
        		mIconBullet = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_bullet);
        }
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = SurveyForm.this.getLayoutInflater();
                    v = vi.inflate(R.layout.survey_menu_row, null);
                }
                if (v == null)
                	return v;
                
                Question o = items.get(position);
                if (o != null) {
                    	ImageView group = (ImageView)v.findViewById(R.id.groupexpand);
                    
                        TextView tt = (TextView) v.findViewById(R.id.text);
                        
                        tt.setText(o.getReferenceNo());
                        
                        TextView question = (TextView) v.findViewById(R.id.question);
                        question.setText(o.getQuestion());
                        
                        if (o.hasDefect()) {
                        	tt.setTextColor(Color.RED);
                        	question.setTextColor(Color.RED);
                        } else {
                        	tt.setTextColor(Color.BLACK);
                        	question.setTextColor(Color.BLACK);
                        }
                        
                        // The answer is read from the database each time a row is drawn, so the
                        // tick reflects saves made after the list was built.
                        Cursor data = Database.getInstance().jobsurvey().getByJobSurvey(o.getJobSurveyID());
                        String answer = "";
                        if (data != null) {
                        	answer = data.getString(data.getColumnIndex("Answer"));
                        	
                        	data.close();
                        	data = null;
                        }
                        
                        ImageView imageView = (ImageView)v.findViewById(R.id.completed);                        
                        // An answered row gets a tick, but with defectRequirePhoto set, a row with
                        // defects also needs a defect photo. An answered row with 2 defects and no
                        // defect photo, for example, shows no tick.
                        if (answer != null && answer.length() > 0) {
                        	if (defectRequirePhoto && Database.getInstance().surveydefect().getTotalDefect(o.getJobSurveyID()) > 0) {
                        		if (Database.getInstance().surveyphoto().getTotalDefectPhoto(o.getJobSurveyID()) > 0)
                        			imageView.setImageBitmap(mIconCompleted);
                        		else
                        			imageView.setImageBitmap(null);
                        	} else {
                        		imageView.setImageBitmap(mIconCompleted);
                        	}
                        } else
                        	imageView.setImageBitmap(null);
                        
                        // A set header shows the collapse icon when open and the expand icon when
                        // closed. Rows inside a set (index above 0) get a bullet, and plain
                        // questions show no icon.
                        if (o.getHeader()) {
                    		if (o.getExpand()) {
                    			group.setImageBitmap(mIconCollapse);
                    		} else {
                    			group.setImageBitmap(mIconExpand);
                    		}
                    		
                    		group.setVisibility(View.VISIBLE);
                    	} else {
                    		if (o.getIndex() > 0) {
                    			group.setImageBitmap(mIconBullet);
                    			group.setVisibility(View.VISIBLE);
                    		} else
                    			group.setVisibility(View.GONE);
                    	}
                        
                        // Both colours are set on every call because row views are recycled.
                        if (this.selected == position) {
                        	v.setBackgroundColor(Color.WHITE);
                        } else {
                        	v.setBackgroundColor(Color.LTGRAY);
                        }
                }
                
                return v;
	        }	
	}
	
/**
 * Saves and rebuilds first so the current page's answer counts, then collects the reference of
 * each unfinished question. If any remain they are listed in a warning, one "- reference" line
 * each; otherwise the sync flag is set and syncJob starts.
 */
private void completeAndSend() {
	saveState();
    refreshList(true);
	   
	Question question = null;
	
	String des = "";				
	for (int i = 0; i < mQuestions.size(); i++) {
		question = mQuestions.get(i);
		if (des != "") des = des + ",";
		des = des + String.valueOf(question.getJobSurveyID());
	}
	
	String notCompletedQuestion = "";
	Cursor q = Database.getInstance().jobsurvey().getUncompletedQuestion(des);
	if (q != null) {
		q.moveToFirst();
    	while (!q.isAfterLast()) {
    		notCompletedQuestion += String.format("- %s \n", q.getString(q.getColumnIndex("ReferenceNo")));
    		q.moveToNext();
    	}    	
    	
    	q.close();
    	q = null;
	}
			
	if (notCompletedQuestion != "") {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.title_warning);
		alertDialog.setMessage(Html.fromHtml("<font color='red'>The following question is not completed;\n" + notCompletedQuestion + "Please complete all question and try again.</font>"));
		alertDialog.setPositiveButton(R.string.btn_ok, null);
		alertDialog.show();				
	} else {			
		// Set before leaving so the lifecycle callbacks stop saving while SyncForm runs.
		syncAndclose = true;
		
		syncJob();
	}
}

/**
 * Stamps CompletedDate and opens SyncForm for this job. For request 3, RESULT_OK finishes this
 * activity and any other result clears syncAndclose.
 */
private void syncJob() {			
	ContentValues newData = new ContentValues();		
	newData.put("CompletedDate", MainLibrary.getStringDate(MainLibrary.getCurrentDateTime()));
	
	int ID = Database.getInstance().job().getPrimaryID(jobID);			
	Database.getInstance().job().updateJob(ID, newData);
	
	Intent intent = new Intent(this, SyncForm.class);
	intent.putExtra("SyncSurveyJob", true);
	// SyncForm receives the job id as an int extra, while DefectForm receives the Long.
	intent.putExtra("JobID", jobID.intValue());
	startActivityForResult(intent, 3);	        			
}

@Override
public void onClick(View v) {
	if (v == mSaveBtn) {
		finish();
	} else if (v == mDefectBtn) {
		newDefect();
	} else if (v == mPreviousBtn) {
		movePrevious();
	} else if (v == mNextBtn) {
		moveNext();
	} else if (v == mClearBtn) {
		clearAnswer();
	}
}

/**
 * Flips the page view forward and selects the next row; changeQuestion and refreshList turn an
 * index past the end into row 0.
 */
private void moveNext() {
	CustomViewFlipper tabView = (CustomViewFlipper)findViewById(R.id.surveytabview);
	tabView.setInAnimation(MainLibrary.inFromRightAnimation());
	tabView.setOutAnimation(MainLibrary.outToLeftAnimation());
	tabView.showNext();
	
	menu.selected++;
	changeQuestion();
}

/**
 * Flips backward and selects the previous row; an index of -1 is mapped to the last row.
 */
private void movePrevious() {
	CustomViewFlipper tabView = (CustomViewFlipper)findViewById(R.id.surveytabview);
	tabView.setInAnimation(MainLibrary.inFromLeftAnimation());
	tabView.setOutAnimation(MainLibrary.outToRightAnimation());
	tabView.showPrevious();
	
	menu.selected--;
	changeQuestion();
}

/**
 * Nulls the answer together with its entry date and GPS position, reloads the page so the controls
 * appear empty, and redraws the list so the tick disappears.
 */
private void clearAnswer() {
	ContentValues newData = new ContentValues();	
	newData.putNull("Answer");
	newData.putNull("EnteredDate");
	newData.putNull("GPSLatitude");
	newData.putNull("GPSLongitude");
	
	Database.getInstance().jobsurvey().updateSurvey(id, newData);
	setupPage();
	
	questionList.invalidateViews();
    questionList.setSelection(menu.selected);
}

@Override
public boolean dispatchTouchEvent(MotionEvent ev) {
	// Every touch goes through the detector first and then through normal dispatch, so the
	// detector never blocks a view.
	detector.onTouchEvent(ev);
	
	return super.dispatchTouchEvent(ev);
}

@Override
public boolean onDown(MotionEvent e) {
	return false;
}

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
	return false;
}

@Override
public void onLongPress(MotionEvent e) {
	
}

@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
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
 * Starting a defect always goes through the multi-choice defect dialog.
 */
private void newDefect() {
	showDefect();
}
	
/**
 * Opens a gallery photo in an external viewer chosen by MIME type. When the URL gives no
 * extension, the last three characters of the file URI are used, such as "jpg".
 */
private void showImage(int position) {
	File file = new File(mPhotos.elementAt(position));
	
	String mime = "";
	String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
	if (extension == "") {
		String filename = Uri.fromFile(file).toString();
		if (filename.length() >= 3)
			extension = filename.substring(filename.length() - 3, filename.length());
	}
	
	mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    
	Intent newIntent = new Intent();
    newIntent.setAction(android.content.Intent.ACTION_VIEW);
    
    // From API 24, file URIs cannot be shared with other apps, so a FileProvider content URI with
    // a read grant is used; its authority is the package name plus ".provider".
    if (Build.VERSION.SDK_INT >= 24) {
    	Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
    	newIntent.setDataAndType(contentUri, mime);
    	newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {    	
    	newIntent.setDataAndType(Uri.fromFile(file), mime);
    }
    
    final PackageManager packageManager = getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
    // Without a matching viewer, nothing opens and a warning is logged.
    if (activities.isEmpty()) {
    	Log.w("DEBUG", "Can not open file");
    } else
    	startActivity(newIntent);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	long ID;
	String path;
	switch (requestCode) {
	case 3:
		if (resultCode == RESULT_OK) {
			finish();
		} else {
			// A failed or cancelled sync turns saving on pause and resume back on.
			syncAndclose = false;
		}
	break;
	
	case 9:
		if (resultCode == RESULT_OK) {
			refreshDefect();
		}
	break;
	
	case 8:
		if (resultCode == RESULT_OK) {
			ID = data.getLongExtra("ID", 0);
			path = (data.getStringExtra("filename"));
			
			// The photo is tied to both the current row and the defect id returned by the camera.
			Database.getInstance().surveyphoto().createDefectPhoto(id.intValue(), ID, path, 1);
			Database.getInstance().job().setUploadByJobID(jobID);
		}
	break;
	
	case 5:
		if (resultCode == RESULT_OK) {
			path = (data.getStringExtra("filename"));			
			Database.getInstance().surveyphoto().create(id.intValue(), path, 1);
			Database.getInstance().job().setUploadByJobID(jobID);
			
			refreshGallery();
		}
		break;
		
	case 17:
		if (resultCode == RESULT_OK) {
			ID = data.getLongExtra("id", 0);
			path = (data.getStringExtra("filename"));
			
			// A zero id means a new sketch, stored as a new photo. Otherwise an existing photo was
			// edited and only its upload flag is set.
			if (ID == 0) {
				Database.getInstance().surveyphoto().create(id.intValue(), path, 1);
			} else {
				Database.getInstance().surveyphoto().setUpload(path);
			}
			
			Database.getInstance().job().setUploadByJobID(jobID);
			
			refreshGallery();
		}
		break;
    }
}

/**
 * Loads this question's defect choices into three parallel arrays with every choice unticked, and
 * shows them in a multi-choice dialog; the OK handler reads the arrays.
 */
private void showDefect() {
	Cursor data = Database.getInstance().questiondefect().getByQuestion(Database.getInstance().jobsurvey().getQuestionID(id));
	if (data != null) {
		// The arrays are sized to the cursor, so each dialog item index maps to one defect choice.
		mDefectID = new int[data.getCount()];  
		mDefectText = new CharSequence[data.getCount()];
		mDefectSelection = new boolean[data.getCount()];
		
		int i = 0;
		data.moveToFirst();
		while (!data.isAfterLast()) {
			mDefectID[i] = data.getInt(data.getColumnIndex("_id"));
			mDefectText[i] = data.getString(data.getColumnIndex("DefectDesc"));
			
			i++;
			data.moveToNext();
		}				
		
		data.close();
		data = null;
	}
	
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(SurveyForm.this);
	alertDialog.setTitle("Defect");
	alertDialog.setMultiChoiceItems(mDefectText, mDefectSelection, new DialogSelectionClickHandler());
	alertDialog.setPositiveButton(R.string.btn_ok, new DialogButtonClickHandler());
	alertDialog.setNegativeButton(R.string.btn_cancel, null);
	alertDialog.show();
}

/**
 * Parallel arrays indexed by dialog item: defect id, description and ticked state. They are
 * replaced each time the dialog opens.
 */
private int[] mDefectID;  
private CharSequence[] mDefectText;
private boolean[] mDefectSelection; 
	
/**
 * No handling is needed here, because the dialog itself updates the checked array passed to
 * setMultiChoiceItems.
 */
public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
{
     public void onClick(DialogInterface dialog, int clicked, boolean selected)
     {       	 
     }
}

/**
 * On OK, joins the ticked descriptions one per line, so "Crack" and "Leak" give "Crack\nLeak\n".
 * It then creates one defect row with that text, marks the job for upload and opens DefectForm on
 * the new defect.
 */
public class DialogButtonClickHandler implements DialogInterface.OnClickListener
{
     public void onClick(DialogInterface dialog, int clicked)
     {
         switch (clicked)
         {
             case DialogInterface.BUTTON_POSITIVE:
            	 String defectText = "";
            	 for (int i = 0; i < mDefectSelection.length; i ++) {
            		 if (mDefectSelection[i]) {
            			 defectText = defectText + String.format("%s\n", mDefectText[i]);
            		 }
            	 }
            	
            	// The defect is stored against the current job survey row, its question and the
            	// job's schedule location, matching the query in refreshDefect.
            	int questionID = Database.getInstance().jobsurvey().getQuestionID(id);
            	int old_location_id = Database.getInstance().job().getSurveyScheduleLocationID(jobID);
            	long defectID = Database.getInstance().surveydefect().create(id.intValue(), questionID, defectText, old_location_id);
            	Database.getInstance().job().setUploadByJobID(jobID);
            	
            	// The intent is built from the application context returned by ApplicationLibrary
            	// but started from this activity, so the request 9 result returns here and
            	// refreshes the defect list.
            	Intent defectView = new Intent(ApplicationLibrary.getInstance().getActivity().getApplicationContext(), DefectForm.class);
            	defectView.putExtra("_id", defectID);
                defectView.putExtra("JobID", jobID);
				startActivityForResult(defectView, 9);
                
                break;
         }
     }
}

/**
 * Accepts an edit only if the old text followed by the typed text parses as an integer within the
 * bounds; returning null keeps the edit and "" drops it. With bounds 0 and 10, "1" then "5" gives
 * 15 and is dropped, while "1" then "0" gives 10 and is kept.
 */
public class InputFilterMinMax implements InputFilter {

	private int min, max;

	public InputFilterMinMax(int min, int max) {
	    this.min = min;
	    this.max = max;
	}

	/**
	 * Takes the bounds as text; parseInt throws if either one is not an integer.
	 */
	public InputFilterMinMax(String min, String max) {
	    this.min = Integer.parseInt(min);
	    this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

	    try {
	        int input = Integer.parseInt(dest.toString() + source.toString());
	        if (isInRange(min, max, input))
	            return null;
	    } catch (NumberFormatException nfe) { }
	    // Reached when the value is out of range or is not a number.
	    return "";
	}

	/**
	 * Accepts the bounds in either order, so (10, 0) allows the same 0 to 10 range as (0, 10).
	 */
	private boolean isInRange(int a, int b, int c) {
	    return b > a ? c >= a && c <= b : c >= b && c <= a;
	}
}
}

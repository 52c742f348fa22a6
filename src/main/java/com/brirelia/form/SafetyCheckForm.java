/*
 * Walks a technician through a job's safety check one question at a time. onCreate finds or
 * creates the job safety check row and its answer rows. refreshQuestionList then builds the
 * ordered questions, following each answer's yes/no branch. menu.selected is the shared index into
 * mQuestions and the side list. changeQuestion and setupQuestion show the selected question, and
 * saveState writes its answer. Picking an answer saves, validates, rebuilds the path and moves on.
 * After the last question, a CaptureSignature result marks the check complete and returns the job
 * id.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.CaptureSignature;
import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.object.SafetyQuestion;
import com.brirelia.widget.CustomViewFlipper;

import java.io.File;
import java.util.ArrayList;

public class SafetyCheckForm extends Activity implements View.OnClickListener {
	/**
	 * Bundle key under which menu.selected is saved and restored.
	 */
	private static final String COLUMN_MENU_POSITION = "Position";
	private RadioButton mYesButton;
	private RadioButton mNoButton;
	private Button mPreviousBtn;
	private Button mNextBtn;
	private TextView mQuestion;
	private TextView mComment;
	private RadioGroup mAnswer;
	/**
	 * Row id of the job safety check; it stays null until restored from the bundle or looked up in
	 * onCreate.
	 */
	private Long id;
	/**
	 * Answer row id of the question on screen; saveState and setupQuestion return early while it
	 * is null.
	 */
	private Integer jobSafetyCheckAnswerID;
	private Integer jobID;
	private Integer safetyCheckID;
	
	/**
	 * Pixel offset from the top of the list at which changeQuestion places the selected row; a
	 * GridVisibleHeight setting overrides the default 180.
	 */
	private int gridVisibleHeight = 180;

	private ArrayList<SafetyQuestion> mQuestions = null;
	private QuestionAdapter menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safetycheck_form);
        if(Database.getInstance().setting().getBoolean("OrientationLock",true))
        {
	   		if(Database.getInstance().setting().getInt("OrientationType",1) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   		else
	   			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        ApplicationLibrary aLibrary = ApplicationLibrary.getInstance();
        // Location monitoring starts here and is stopped in onDestroy.
        aLibrary.startLocationMonitoring(false);
        
        gridVisibleHeight = Database.getInstance().setting().getInt("GridVisibleHeight",180);

        TextView title = (TextView) findViewById(R.id.title);
		title.setText("SAFETY CHECK");
		
		Button backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("Back");
		backBtn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
				finish();
            } 
        });
		
		// info button
		LinearLayout layout = (LinearLayout) findViewById(R.id.toolbar);
        Button btn = new Button(this);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wizard, 0, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
				showInfoDialog();
            } 
        });
        layout.addView(btn, 0);
        MainLibrary.AdjustToolbarButton(btn);

        mQuestion = (TextView) findViewById(R.id.question);
		
		mPreviousBtn = (Button) findViewById(R.id.btn_previous);
		mPreviousBtn.setOnClickListener(this);
		
		mNextBtn = (Button) findViewById(R.id.btn_next);
		mNextBtn.setOnClickListener(this);

		mAnswer = (RadioGroup) findViewById(R.id.answerlist);
        mYesButton = (RadioButton) findViewById(R.id.answeryes);
        mYesButton.setOnClickListener(radio_listener);
        mNoButton = (RadioButton) findViewById(R.id.answerno);
        mNoButton.setOnClickListener(radio_listener);

        mComment = (TextView) findViewById(R.id.comment);
		
        // When the bundle already holds "_id", the lookup and creation below are skipped.
        id = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (id == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                if(extras.containsKey("Job_id")) 
                    jobID = (int) extras.getLong("Job_id");
                if(extras.containsKey("SafetyCheckID")) 
                    safetyCheckID = extras.getInt("SafetyCheckID");
            }
            
            // TechnicianID defaults to 0 when no setting is stored.
            int technicianID = Database.getInstance().setting().getInt("TechnicianID",0);
            
            // find the existing job safety check or create a new one with its answers
            id = Long.valueOf(Database.getInstance().jobSafetyCheck().getJobSafetyCheckID(jobID,safetyCheckID,technicianID));
            // A lookup result of 0 means no check exists for this job, check and technician, so
            // one is created. A create result of -1 skips answer creation and leaves id at -1.
            if(id == 0) {
            	id = Long.valueOf(Database.getInstance().jobSafetyCheck().create(jobID,safetyCheckID,technicianID));
        		if(id != -1)
        			Database.getInstance().jobSafetyCheckAnswer().create(id,safetyCheckID);
            }
        }

        // Passing false builds a fresh adapter with selected 0 and shows the first question
        // through changeQuestion.
        refreshQuestionList(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the current answer first, so the database matches what the ids below point to.
		saveState();
		outState.putSerializable("_id", id);
		outState.putSerializable("jobSafetyCheckAnswerID", jobSafetyCheckAnswerID);
		outState.putSerializable("jobID", jobID);
		outState.putSerializable("safetyCheckID", safetyCheckID);
		outState.putInt(COLUMN_MENU_POSITION, menu.selected);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// These values overwrite what onCreate set up; loadState then shows the question at the
		// restored index.
		id = (Long) savedInstanceState.getSerializable("_id");
		jobSafetyCheckAnswerID = (Integer) savedInstanceState.getSerializable("jobSafetyCheckAnswerID");
		jobID = (Integer) savedInstanceState.getSerializable("jobID");
		safetyCheckID = (Integer) savedInstanceState.getSerializable("safetyCheckID");
		menu.selected = savedInstanceState.getInt(COLUMN_MENU_POSITION);

		loadState();
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveState();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApplicationLibrary aLibrary = ApplicationLibrary.getInstance();
		aLibrary.stopLocationMonitoring();
	}

	@Override
    public void onClick(View v) {
		// move to previous
		if(v == mPreviousBtn) {
			movePrevious();
		}
		// move to next
		else if(v == mNextBtn)
    	{
			// Only moving forward is validated; Previous moves back even with a blank answer.
			if(validateAnswer()) {
				moveNext();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 15 && resultCode == RESULT_OK) {
        	// verify signature file
        	File file = new File(data.getStringExtra("filename"));
        	// Only checks that the returned signature path exists before completing the check.
        	if(file.exists()) {
        		// mark as completed
        		Database.getInstance().jobSafetyCheck().completedCheck(id,data.getStringExtra("filename"));
        		
        		// clear skipped question
        		String question_ids = "";
        		// Joins the answer ids on the displayed path with ", ", e.g. 4, 7 and 9 become "4,
        		// 7, 9", and passes them to clearSkippedAnswer.
        		for(SafetyQuestion question : mQuestions) {
        			if(question_ids != "")
        				question_ids += ", ";
        			question_ids += String.format("%d", question.getID());
        		}
        		Database.getInstance().jobSafetyCheckAnswer().clearSkippedAnswer(id, question_ids);
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setTitle(R.string.title_warning);
	    	    builder.setMessage("Safety check completed. You may now continue with your job.");
	    	    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	    	    	@Override
	    	    	public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// The job id is returned to the caller as an int "_id" extra.
						intent.putExtra("_id", jobID.intValue()); 
						setResult(RESULT_OK,intent);
						finish();
					}
				});
	    	    builder.show();
        	}
        }
	}

    private void refreshQuestionList(boolean reload) {
    	mQuestions = new ArrayList<SafetyQuestion>();

    	int next_question_id = 0;
    	// The first row is always taken. An answered row sets next_question_id to its
    	// YesNextQuestionID or NoNextQuestionID, and rows are skipped until one whose
    	// SafetyCheckQuestionID matches, which resets it to 0. E.g. Q1 answered yes with YesNext 3
    	// yields Q1, Q3. An unanswered row, or a next id of 0, lets the following row in, and
    	// answers on skipped rows never steer the path.
    	Cursor cursor = Database.getInstance().jobSafetyCheckAnswer().getQuestionByJobSafetyCheckID(id);
    	if(cursor != null) {
 	        while(!cursor.isAfterLast()) {
 	        	// check next question
 	        	if(next_question_id == 0 || next_question_id == cursor.getInt(cursor.getColumnIndex("SafetyCheckQuestionID"))) {
 	        		SafetyQuestion question = new SafetyQuestion();
 	        		// The stored id is the answer row's _id, not the question id; setupQuestion,
 	        		// saveState and IsAnswerEntered all look rows up by it.
 	        		question.setID(cursor.getInt(cursor.getColumnIndex("_id")));
 	        		question.setQuestion(cursor.getString(cursor.getColumnIndex("Question")));
 	        	
 	        		mQuestions.add(question);

 	        		// reset
 	        		next_question_id = 0;
 	        	}
    	        // Find next skip question
 	        	if(next_question_id == 0 && !cursor.isNull(cursor.getColumnIndex("AnswerYes"))) {
 	        		if(cursor.getInt(cursor.getColumnIndex("AnswerYes")) == 1)
 	        			next_question_id = cursor.getInt(cursor.getColumnIndex("YesNextQuestionID"));
 	        		else
 	        			next_question_id = cursor.getInt(cursor.getColumnIndex("NoNextQuestionID"));
 	        	}
            	cursor.moveToNext();
            }
            cursor.close();
        }
		
        ListView gv = (ListView) findViewById(R.id.safetycheckmenu);
    	// A new adapter resets selected to 0, so the old index is carried over; this branch does
    	// not call changeQuestion, leaving the move to the caller.
    	if(reload) {
    		// reset select 
    		int selected = menu.selected;
    		gv.setAdapter(menu = new QuestionAdapter(SafetyCheckForm.this,R.layout.survey_menu_row,mQuestions));
    		gv.invalidateViews();
    		// restore select 
    		menu.selected = selected;
    		gv.setSelection(menu.selected);
    	} else {
    		gv.setAdapter(menu = new QuestionAdapter(SafetyCheckForm.this,R.layout.survey_menu_row,mQuestions));
    		changeQuestion();
    	}
    }
    
    private void changeQuestion() 
    { 
    	// Saves the previous question's answer before jobSafetyCheckAnswerID is switched to the
    	// new one.
    	saveState();

    	ListView gv = (ListView) findViewById(R.id.safetycheckmenu);
    	
    	// Clamps selected into the list; e.g. if a changed answer shrinks the path from 8 to 5
    	// questions, index 7 becomes 4.
    	if(menu.selected < 0)
    		menu.selected = 0;
    	else if(menu.selected >= gv.getCount())
    		menu.selected = gv.getCount() - 1;
    	SafetyQuestion question = mQuestions.get(menu.selected);
        if(question != null) {
        	jobSafetyCheckAnswerID = question.getID();
        }
        
        setupQuestion();
       	
        // Refresh menu
       	gv.invalidateViews();
   		// Redraws the list so the highlight follows, then scrolls the selected row to
   		// gridVisibleHeight pixels from the top.
   		gv.setSelectionFromTop(menu.selected,gridVisibleHeight);

   		if(menu.selected == 0)
    		mPreviousBtn.setVisibility(View.GONE);
    	else
       		mPreviousBtn.setVisibility(View.VISIBLE);
    }

    private void moveNext() {
    	// Before the last question it flips the view and advances. On the last it saves and starts
    	// CaptureSignature with request code 15, which onActivityResult handles.
    	if(menu.selected < menu.getCount() - 1) {
    		// Move to next question
	    	CustomViewFlipper safetycheckTab = (CustomViewFlipper)findViewById(R.id.safetychecktabview);
	    	safetycheckTab.setInAnimation(MainLibrary.inFromRightAnimation());
	    	safetycheckTab.setOutAnimation(MainLibrary.outToLeftAnimation());
	    	safetycheckTab.showNext();
	    	
	    	menu.selected++;
	    	changeQuestion();
    	} else {
    		saveState();

    		Intent intent = new Intent(this, CaptureSignature.class);
	        startActivityForResult(intent, 15);
    	}
    }

    private void movePrevious() {
    	if(menu.selected > 0) {
    		// Move to previous question
	    	CustomViewFlipper safetycheckTab = (CustomViewFlipper)findViewById(R.id.safetychecktabview);
	    	safetycheckTab.setInAnimation(MainLibrary.inFromLeftAnimation());
	    	safetycheckTab.setOutAnimation(MainLibrary.outToRightAnimation());
	    	safetycheckTab.showPrevious();
	
	    	menu.selected--;
	    	changeQuestion();
    	}
    }
    
    private void setupQuestion() {
    	if(jobSafetyCheckAnswerID == null)
    		return;
 
	    Cursor cursor = Database.getInstance().jobSafetyCheckAnswer().getQuestionByJobSafetyCheckAnswerID(jobSafetyCheckAnswerID);
	    if(cursor != null) {
	        cursor.moveToFirst();

	        mQuestion.setText(cursor.getString(cursor.getColumnIndex("Question")));
	        // The radios are cleared and then set explicitly; a null AnswerYes leaves both
	        // unchecked.
	        mAnswer.clearCheck();
	        if(cursor.isNull(cursor.getColumnIndex("AnswerYes")))
        	{
	        	mYesButton.setChecked(false);
        		mNoButton.setChecked(false);
        	}
        	else if(cursor.getInt(cursor.getColumnIndex("AnswerYes")) == 1)
	    	{
        		mYesButton.setChecked(true);
	    		mNoButton.setChecked(false);
	    	}
	    	else {
        		mYesButton.setChecked(false);
	    		mNoButton.setChecked(true);
	    	}
	        mComment.setText(cursor.getString(cursor.getColumnIndex("Comment")));

        	cursor.close();
	    }
	}
    
    private View.OnClickListener radio_listener = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    		// The answer is saved before validation, so rebuilding the path sees the new branch,
    		// and rebuilding happens before moveNext so the index advances along the updated path.
    		saveState();
    		
    		if(validateAnswer()) {
		   		refreshQuestionList(true);
    			moveNext();
    		}
    	}
    };
    
    private boolean validateAnswer() {
    	String error = "";
    	if(!mYesButton.isChecked() && !mNoButton.isChecked())
    		error += "- Answer can not be blank.\n";
  
    	boolean must_comment = false;
    	boolean must_stop = false;
	    // Flags are read for whichever radio is checked, and a null flag column counts as off.
	    Cursor cursor = Database.getInstance().jobSafetyCheckAnswer().GetQuestionDetail(jobSafetyCheckAnswerID);
	    if(cursor != null) {
	    	if(mYesButton.isChecked()) {
	    		must_comment = !cursor.isNull(cursor.getColumnIndex("YesRequireComment")) 
	    			&& cursor.getInt(cursor.getColumnIndex("YesRequireComment")) == 1;
	    		must_stop = !cursor.isNull(cursor.getColumnIndex("YesMustStop")) 
    				&& cursor.getInt(cursor.getColumnIndex("YesMustStop")) == 1;
		    }
	    	else if(mNoButton.isChecked())
		    {
	    		must_comment = !cursor.isNull(cursor.getColumnIndex("NoRequireComment")) 
	    			&& cursor.getInt(cursor.getColumnIndex("NoRequireComment")) == 1;
	    		must_stop = !cursor.isNull(cursor.getColumnIndex("NoMustStop")) 
					&& cursor.getInt(cursor.getColumnIndex("NoMustStop")) == 1;
		    }
	    	cursor.close();
	    }
    	
    	String comment = mComment.getText().toString();
    	// A blank comment is an error only when the chosen answer requires one.
    	if(must_comment && comment != null && comment.length() == 0)
    		error += "- Comment can not be blank.\n";
    	// The status update happens during validation itself, and since error is then non-empty
    	// the method returns false and the form does not advance.
    	if(must_stop) {
    		// set job safety check status to stop
    		Database.getInstance().jobSafetyCheck().updateStatus(id, 2);

    		// append safety stop message
    		String stop_message = Database.getInstance().safetyCheck().getStopMessage(safetyCheckID);
    		if(stop_message != null && stop_message.length() > 0)
    			error += stop_message;
    		else
    			error += "You can not continue with this job. Please contact job controller for further instructions.";
    	}
    	
    	if(error != "") {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(R.string.title_warning);
    	    // The collected messages are shown in red through Html.fromHtml.
    	    builder.setMessage(Html.fromHtml(String.format("<font color='red'>%s</font>",error)));
    	    builder.setPositiveButton(R.string.btn_ok, null);
    	    builder.show();
    	    return false;
    	}
    	return true;
    }
    
    private void saveState() {
    	if(jobSafetyCheckAnswerID == null)
    		return;
    	
		ContentValues cv = new ContentValues();
    	// Nothing is written for an unanswered question; otherwise yes is stored as 1, no as 0,
    	// together with the comment text.
    	if(mYesButton.isChecked() || mNoButton.isChecked())
    	{
    		cv.put("AnswerYes",mYesButton.isChecked() ? 1 : 0);
    		cv.put("Comment",mComment.getText().toString());
    		Database.getInstance().jobSafetyCheckAnswer().updateAnswer(jobSafetyCheckAnswerID,cv);
    	}
	}
    
    private void loadState() {
    	changeQuestion();
    }
    
    private void showInfoDialog() {
    	final Dialog dialog = new Dialog(this);
		// The window feature must be requested before setContentView, and its drawable is set only
		// after show.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle("Job Description");
		dialog.setContentView(R.layout.info_dialog);
		dialog.setCancelable(true);
		
    	TextView tv = (TextView) dialog.findViewById(R.id.info);
    	if(tv != null) {
    		String info = Database.getInstance().job().getJobDescription(jobID);
    		tv.setText(info);
    	}

    	Button dialogBtn = (Button) dialog.findViewById(R.id.btn_close);
    	dialogBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Asks for the soft keyboard to be visible when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_more);
	}
	
    public class QuestionAdapter extends ArrayAdapter<SafetyQuestion> {
		/**
		 * Index of the current question, read and written directly by the activity as well as
		 * getView.
		 */
		public int selected;
	
		private Bitmap mIconCompleted;
		private ArrayList<SafetyQuestion> items;
	
	    public QuestionAdapter(Context context, int layout, ArrayList<SafetyQuestion> items) {	        
	        super(context, layout, items);
	        this.items = items;
	        this.selected = 0;
	        // The tick bitmap is decoded once per adapter and reused for every answered row.
	        mIconCompleted = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tick);
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = getLayoutInflater();
	            v = vi.inflate(R.layout.survey_menu_row, null);
	        }
	        if (v != null) {
	        	SafetyQuestion question = items.get(position);
	        	if (question != null) {
		            TextView question_view = (TextView) v.findViewById(R.id.question);
		            question_view.setText(question.getQuestion());
		            
		            ImageView iv = (ImageView) v.findViewById(R.id.completed);
	            	// Each bound row queries the database to decide whether to show the tick.
	            	if(Database.getInstance().jobSafetyCheckAnswer().IsAnswerEntered(question.getID()))
	            		iv.setImageBitmap(mIconCompleted);
	            	else
	            		iv.setImageBitmap(null);
		            
		            // Both colours are set on every call because convertView may be a recycled row
		            // that was highlighted before.
		            if(selected == position)
		            	v.setBackgroundColor(Color.WHITE);
			        else
			        	v.setBackgroundColor(Color.LTGRAY);
	        	}
	        }
	        return v;
	    }
	}
}

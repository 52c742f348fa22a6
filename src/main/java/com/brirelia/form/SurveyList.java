/*
 * Shows the survey questions of one job as a list whose selected row expands into an answer panel,
 * with a text, number, rating or list control chosen by the question's answer type in the
 * database. refreshList reads the job's survey rows and, after a list question, skips rows until
 * the follow-up question named by the chosen answer. The adapter binds each row from the database,
 * and onListItemClick records the selection in mSelectedID, mLastView and mLastLayout. saveState
 * reads the answer from the selected row's views and writes it back, and it runs before the
 * selection changes, when a field loses focus or is confirmed, and when a rating or radio choice
 * changes. Returning from the form screen rebuilds the list.
 */
package com.brirelia.form;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brirelia.CameraView;
import com.brirelia.R;
import com.brirelia.database.Database;
import com.brirelia.object.Question;

import java.util.ArrayList;

public class SurveyList extends ListActivity{
    /**
     * Questions in display order, indexed by list position; replaced as a whole on every
     * refreshList call.
     */
    private ArrayList<Question> mQuestions = null;
    private QuestionAdapter list;
    /**
     * Row view and answer panel of the selected question while that row is on screen; set to null
     * when the row is reused for another question.
     */
    private View mLastView;
    private LinearLayout mLastLayout;
    /**
     * Job survey id of the selected question; 0 means nothing is selected.
     */
    private long mSelectedID;
    /**
     * Boxed, so that null means no job id was found in the saved state; the intent extra "JobID"
     * is used as the fallback.
     */
    private Long jobID;
    
    /**
     * Binds each Question to a survey_row view; every bind queries the database for the stored
     * answer and the control type.
     */
    public class QuestionAdapter extends ArrayAdapter<Question> {

        private ArrayList<Question> items;
        private Bitmap mIconCompleted;

        public QuestionAdapter(Context context, int textViewResourceId, ArrayList<Question> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            // Decoded once per adapter and shared by every row's completed tick.
            mIconCompleted = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_tick);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reused rows keep whatever panels and controls they last showed, which is why
            // resetControl runs on every bind.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.survey_row, null);
            }
            Question o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) view.findViewById(R.id.reference);
                if (tt != null) {
                    tt.setText(o.getReferenceNo());
                }
                tt = (TextView)view.findViewById(R.id.title);
                if (tt != null) {
                    tt.setText(o.getQuestion());
                }

                // Order matters: resetControl hides all four controls and setupPage then shows
                // one; swapped, the chosen control would be hidden again.
                resetControl(view, o.getJobSurveyID());
                setupPage(view, o.getJobSurveyID());
            }
            return view;
        }

        /**
         * Show the answer panel only for the selected question and hide all controls
         * @param view
         * @param jobSurveyID
         */
        private void resetControl(View view, int jobSurveyID){
        	LinearLayout ll = (LinearLayout)view
            .findViewById(R.id.answerpanel);
            if(mSelectedID != jobSurveyID){
            	ll.setVisibility(View.GONE);
            	((LinearLayout)ll.getParent()).setBackgroundColor(Color.WHITE);
            	// The selected row's views now show another question, so there is nothing of the
            	// selected one on screen to save until its row is drawn again.
            	if(view == mLastView){
            		mLastView = null;
            		mLastLayout = null;
            	}
            }else{
            	ll.setVisibility(View.VISIBLE);
	            ((LinearLayout)ll.getParent()).setBackgroundColor(Color.LTGRAY);
	            mLastLayout = ll;
	            mLastView = view;
            }
            
            // Hides every control type, so a recycled row that last showed a rating bar does not
            // show it beside a text question.
            ll = (LinearLayout)view
            .findViewById(R.id.text_control);
            ll.setVisibility(View.GONE);
            
            ll = (LinearLayout)view
            .findViewById(R.id.number_control);
            ll.setVisibility(View.GONE);

            ll = (LinearLayout)view
            .findViewById(R.id.rating_control);
            ll.setVisibility(View.GONE);
            
            ll = (LinearLayout)view
            .findViewById(R.id.list_control);
            ll.setVisibility(View.GONE);
        }
        
        /**
         * Toggle whether a survey has been completed
         * @param view
         * @param answer
         */
        public void checkSurveyFilled(View view, String answer){
        	// Shows the tick only for a non-null, non-empty answer, e.g. "" gives no tick and
        	// "3.0" gives one.
        	boolean filled = false;
        	ImageView img = (ImageView)view.findViewById(R.id.completed);
        	if(answer != null)
        		if(answer.length() > 0)
        			filled = true;
        	if(filled)
        		img.setImageBitmap(mIconCompleted);
        	else
        		img.setImageBitmap(null);
        }
        
        /**
         * Follows the job survey row to its question and then to its answer type, so the
         * ControlType text picks the control; the stored Answer fills that control and listeners
         * are attached that save through saveState.
         */
        private void setupPage(View view, int jobSurveyID){
            Cursor jobSurvey,question,answerType;
            int answerTypeID;
            String controlType;
            int maxValue;
            LinearLayout ll = null;
        	
                // Open current cursor
                jobSurvey = Database.getInstance().jobsurvey().getByJobSurvey(jobSurveyID);
                // Check whether survey had been completed
                checkSurveyFilled(view, jobSurvey.getString(jobSurvey.getColumnIndex("Answer")));
                // Get question
                question = Database.getInstance().question().getQuestion(jobSurvey.getInt(jobSurvey
                        .getColumnIndex("SurveyQuestionID")));
                // Get answer type
                answerTypeID = question.getInt(question.getColumnIndex("AnswerTypeID"));
                // MaxValue is read here so the rating control can size its star count after the
                // question cursor is closed.
                maxValue = question.getInt(question.getColumnIndex("MaxValue"));
                question.close();
                
                // Determine the answer type to use
                answerType = Database.getInstance().answertype().getAnswerType(
                        answerTypeID);
                controlType = answerType.getString(answerType.getColumnIndex("ControlType"));
                answerType.close();
                
                // compareTo equal to 0 is an exact string match; a control type other than the
                // four named leaves ll null, so no control is made visible.
                if(controlType.compareTo("text") == 0){
                    ll = (LinearLayout)view
                    .findViewById(R.id.text_control);

                    // Setup control
                    EditText field = (EditText) view
                            .findViewById(R.id.textedit);
                    field.setText(jobSurvey.getString(jobSurvey.getColumnIndex("Answer")));
                    // The listeners call saveState, which reads from the selected row (mLastView)
                    // rather than from this field's own row.
                    field.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
                        public void onFocusChange(View arg0, boolean arg1) {
                            if(!arg1){
                                saveState();
                            }                               
                        }
                    });
                    field.setOnEditorActionListener(new EditText.OnEditorActionListener(){
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent keyEvent) {
							// Returning false leaves the Done action to the keyboard's default
							// handling after the save.
							if(actionId == EditorInfo.IME_ACTION_DONE){
								saveState();
							}
							return false;
						}
                    	
                    });
                }else if(controlType.compareTo("number") == 0){
                    ll = (LinearLayout)view
                    .findViewById(R.id.number_control);
                    
                    EditText field = (EditText) view
                            .findViewById(R.id.numberedit);
                    field.setText(jobSurvey.getString(jobSurvey.getColumnIndex("Answer")));
                    
                    field.requestFocus();
                    field.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
                        public void onFocusChange(View arg0, boolean arg1) {
                            if(!arg1){
                                saveState();
                            }                               
                        }
                    });
                    field.setOnEditorActionListener(new EditText.OnEditorActionListener(){
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent keyEvent) {
							if(actionId == EditorInfo.IME_ACTION_DONE){
								saveState();
							}
							return false;
						}
                    	
                    });
                    
                }else if(controlType.compareTo("rating") == 0){
                    ll = (LinearLayout)view
                    .findViewById(R.id.rating_control);
                                        
	                // setup control
	                RatingBar rating = (RatingBar)view
	                .findViewById(R.id.rating);
	                // Star count comes from the question's MaxValue, and the stored answer is read
	                // back as a float, e.g. a saved "3.0" shows three stars.
	                rating.setNumStars(maxValue);
	                rating.setRating(jobSurvey.getFloat(jobSurvey.getColumnIndex("Answer")));
	                rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
	                    public void onRatingChanged(
	                            RatingBar ratingBar, float rating, boolean fromUser) {
	                            // Only a user's touch saves, so rating changes made in code, such
	                            // as the setRating call while a recycled row is rebound, do not
	                            // trigger a save.
	                            if (fromUser)
	                                saveState();
	                    }});
                } else if(controlType.compareTo("list") == 0){
                    ll = (LinearLayout)view
                    .findViewById(R.id.list_control);
                    
                    // Check radio button
                    RadioGroup rg = (RadioGroup) view
                            .findViewById(R.id.answerlist);
                    RadioButton rb;
                    // Load available answers
                    Cursor answer = Database
                            .getInstance()
                            .questionanswer()
                            .getByQuestion(Database
                                    .getInstance()
                                    .jobsurvey()
                                    .getQuestionID(
                                            jobSurveyID));
                    answer.moveToFirst();
                    // The old listener is dropped first so that removeAllViews, clearCheck and
                    // check during the rebuild do not save or refresh the list.
                    rg.setOnCheckedChangeListener(null);
                    rg.removeAllViews();
                    // Uncheck to prevent unnecessary trigger
                    rg.clearCheck();
                    while (!answer.isAfterLast()) {
                        // Each answer becomes a radio button whose tag holds the answer's _id,
                        // which saveState later stores as the answer text.
                        rb = new RadioButton(SurveyList.this);
                        rb.setText(answer.getString(answer
                                .getColumnIndex("SurveyAnswerDesc")));
                        rb.setTag(answer.getInt(answer
                                .getColumnIndex("_id")));
                        rg.addView(rb);

                        // Check if this radio button selected
                        if (answer.getInt(answer
                                .getColumnIndex("_id")) == jobSurvey
                                .getInt(jobSurvey
                                        .getColumnIndex("Answer"))) {
                            // Checked through rb.getId() only after addView, because the button
                            // gets its id when the group adds it.
                            rg.check(rb.getId());
                 }
                        answer.moveToNext();                        
                    }
                    answer.close();

                    // Propagate radio button check event
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup group,
                                int checkedId) {
                        	int id;
                        	
                        	// The new choice is saved before DefectRequired is looked up, and
                        	// refreshList follows because the answer's NextQuestionID can change
                        	// which questions are listed.
                        	saveState();
                        	
                            RadioButton button = (RadioButton) group
                                    .findViewById(checkedId);
                            id = (Integer) button.getTag();

                            // Check if this requires defect selection
                            Cursor questionAnswer = Database.getInstance()
                                    .questionanswer().getQuestionAnswer(id);
                            int defectRequired = questionAnswer
                                    .getInt(questionAnswer
                                            .getColumnIndex("DefectRequired"));
                            questionAnswer.close();

                            // Show defect list
                            if (defectRequired == 1) {
                            	showDefect();
                            }
                            refreshList();
                        }

                    });

                }
                // Closed only after every branch has read its Answer column.
                jobSurvey.close();
                
                if(ll != null)
                    ll.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_list);

		// Permits all operations on this thread, so the synchronous database calls made throughout
		// this activity raise no StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		jobID = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("JobID");
		if(jobID == null){
			Bundle extras = getIntent().getExtras();
			if(extras != null)
				jobID = extras.getLong("JobID");
		}
		
		// mSelectedID is 0 by the time the adapter draws its rows, so every answer panel starts
		// hidden.
		refreshList();
		mSelectedID = 0;
	}

	/**
	 * The local jobSurveyID holds a SurveyQuestionID being looked for, where 0 means the next row
	 * is taken. Example: Q1 is a list question whose answer points to question 5, Q2 has id 3 and
	 * Q3 has id 5; Q1 is added, Q2 is skipped, and Q3 is added. If no later row matches, all
	 * remaining rows are skipped.
	 */
	private void refreshList(){
        int jobSurveyID = 0, answerID;
        Cursor cursor, answer;
		mQuestions = new ArrayList<Question>();
		
        // Load all questions
        cursor = Database.getInstance().jobsurvey().getQuestionByJobID(jobID);
        startManagingCursor(cursor);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // look for the first question or required follow question
            if(jobSurveyID == 0 || jobSurveyID == cursor.getInt(cursor
                    .getColumnIndex("SurveyQuestionID"))){
                Question obj = new Question();
                obj.setJobSurveyID(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                obj.setReferenceNo(cursor.getString(cursor
                        .getColumnIndex("ReferenceNo")));
                obj.setQuestion(cursor.getString(cursor
                        .getColumnIndex("Question")));
                mQuestions.add(obj); 
                // Reset so that the next row is taken unless this row's list answer names a
                // follow-up.
                jobSurveyID = 0;
            }
            
            // Check next question id
            if(jobSurveyID == 0)
                if(cursor.getString(cursor.getColumnIndex("ControlType")).compareTo("list") == 0){
                    // For list questions the Answer column holds the chosen answer's _id, as
                    // written by saveState.
                    answerID = cursor.getInt(cursor.getColumnIndex("Answer"));
                    answer= Database.getInstance().questionanswer().getQuestionAnswer(answerID);
                    // Update next question ID
                    if(answer != null)
                        if(answer.getCount() > 0)
                            jobSurveyID = answer.getInt(answer.getColumnIndex("NextQuestionID"));
                    if(answer != null)
                        answer.close();
                }
            
            cursor.moveToNext();
           
        }
        stopManagingCursor(cursor);
        cursor.close();
        
        // The selection fields survive the rebuild, so the selected question stays expanded if its
        // id is still listed.
        list = new QuestionAdapter(this,R.layout.survey_row,mQuestions);
        setListAdapter(this.list);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		LinearLayout ll;

		// Reset last area
		if(mLastLayout != null){
			// The previous question is saved before its panel is hidden and the selection moves
			// on.
			saveState();

			// Hide old panel
			mLastLayout.setVisibility(View.GONE);

			// Restore color
			((LinearLayout)mLastLayout.getParent()).setBackgroundColor(Color.WHITE);
		}

		// Select new area
		ll = (LinearLayout)v.findViewById(R.id.answerpanel);
		ll.setVisibility(View.VISIBLE);

		// Change color
		((LinearLayout)ll.getParent()).setBackgroundColor(Color.LTGRAY);
		mLastLayout = ll;
		mLastView = v;
		// The id comes from mQuestions rather than the id argument, so it is the job survey id
		// used by saveState and setupPage.
		mSelectedID = mQuestions.get(position).getJobSurveyID();
	}

	/*
	 * Save current question's answer 
	 */
	private void saveState(){
		String answer;
		Cursor question,answerType;
		int answerTypeID;
		String controlType;
		RadioGroup rg;
		// Same row as mLastView; both are read in the list branch.
		View view = mLastView;

		// mSelectedID stays 0 until a row is clicked, so nothing is saved before a question has
		// been opened, nor while its row is off screen.
		if(mSelectedID != 0 && mLastView != null){
			// Get question ID
			question = Database.getInstance().question()
			.getQuestion(Database.getInstance().jobsurvey().getQuestionID(mSelectedID));
			// Get answer type
			answerTypeID = question.getInt(question.getColumnIndex("AnswerTypeID"));
			question.close();
			// Determine the answer type to use
			answerType = Database.getInstance().answertype().getAnswerType(
					answerTypeID);
			controlType = answerType.getString(answerType.getColumnIndex("ControlType"));
			answerType.close();

			// Get the answer
			answer = null;
			// The control type is looked up again from the database instead of from the views, so
			// only the matching control's value is read.
			if(controlType.compareTo("text") == 0){
				answer = ((EditText)mLastView.findViewById(R.id.textedit)).getText().toString();
			}else if(controlType.compareTo("number") == 0){
				answer = ((EditText)mLastView.findViewById(R.id.numberedit)).getText().toString();
			}else if(controlType.compareTo("rating") == 0){
				// A rating is stored as Float.toString, e.g. three stars gives "3.0".
				answer = Float.toString(((RatingBar)mLastView.findViewById(R.id.rating)).getRating());
			}else if(controlType.compareTo("list") == 0)
			{
				rg = (RadioGroup) view.findViewById(R.id.answerlist);
				// With no button checked, the answer stays null, so a null Answer is written and
				// the tick is cleared.
				if(rg.getCheckedRadioButtonId() != -1){
					answer = Integer.toString((Integer) ((RadioButton) mLastView.findViewById(rg
							.getCheckedRadioButtonId())).getTag());
				}
			}

			ContentValues values = new ContentValues();
			values.put("Answer", answer);
			// Update answer
			Database.getInstance().jobsurvey().updateSurvey(mSelectedID, values);

			// Check survey as filled
			list.checkSurveyFilled(view,answer);
		}
	}
	
	/**
	 * Request code 5: the returned file name is recorded in onActivityResult against the selected
	 * question.
	 */
	public void photoClickHandler(View view) {
		startActivityForResult(new Intent(this, CameraView.class),
				5);
	}
	    
	public void wizardClickHandler(View view) {
		ListView listview = getListView();
		// Finds the list row containing the clicked button, so the matching question is opened.
		int position = listview.getPositionForView(view);
		Question question = mQuestions.get(position);
				
		if (question != null) {
			openSurvey(question.getJobSurveyID());
		}    	
	}
	
	/**
	 * The current answer is saved first so the form reads it from the database; request code 6
	 * rebuilds the list on return.
	 */
	private void openSurvey(long id) {
		// Save current state before edit
		saveState();
		
		Intent m = new Intent(this, SurveyForm.class);
		
		m.putExtra("_id", id);
		startActivityForResult(m, 6);
	}
	
    private int[] mDefectID;
    private CharSequence[] mDefectText;
    private boolean[] mDefectSelection;
    
	/**
	 * Loads the defects for the selected question into parallel arrays sized by the cursor's row
	 * count and offers them in a multi-choice dialog, starting with none checked.
	 */
	private void showDefect(){
    	long jobSurveyID = mSelectedID;
        // Load defect list
    	Cursor cd = Database
        .getInstance()
        .questiondefect()
        .getByQuestion(
                Database.getInstance()
                        .jobsurvey()
                        .getQuestionID(
                                jobSurveyID));
    	mDefectID = new int[cd.getCount()];
    	mDefectText = new CharSequence[cd.getCount()];
    	mDefectSelection = new boolean[cd.getCount()];
    	
    	int index = 0;
    	cd.moveToFirst();
    	while(!cd.isAfterLast()){
    		mDefectID[index] = cd.getInt(cd.getColumnIndex("_id"));
    		mDefectText[index] = cd.getString(cd.getColumnIndex("DefectDesc"));
    		index++;
    		cd.moveToNext();
    	}
    	cd.close();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(SurveyList.this);
    	builder.setTitle("Defect");
    	builder.setMultiChoiceItems(mDefectText, mDefectSelection, new DialogSelectionClickHandler());
    	builder.setPositiveButton(R.string.btn_ok, new DialogButtonClickHandler());
    	builder.setNegativeButton(R.string.btn_cancel, null);
    	builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 5 returns from the camera, 6 from the survey form, and on code 3 a RESULT_OK result
		// closes this activity.
		switch (requestCode) {
		case 5:
			if (resultCode == RESULT_OK) {
				// Links the photo file to the selected job survey id, narrowed to int for the
				// call.
				Database.getInstance().surveyphoto().create((int) mSelectedID, data.getStringExtra("filename"),1);
			}
			break;
			
		case 3:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;		
			
		case 6:
			refreshList();
			break;
		}		
	}
   
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
    	public void onClick(DialogInterface dialog, int clicked, boolean selected) {

    	}
    }    

    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
    	public void onClick(DialogInterface dialog, int clicked) {

    	}
    }
}

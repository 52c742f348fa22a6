/*
 * Collects a company name and creates a company record with it through `Database`, then finishes
 * with RESULT_OK. An empty name shows a red warning dialog and keeps the form open, and Cancel
 * finishes with RESULT_CANCELED.
 */
package com.brirelia.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brirelia.R;
import com.brirelia.database.Database;

public class CompanyForm extends Activity implements View.OnClickListener {
	
	private Button mSaveBtn;
	private Button mCancelBtn;
	private EditText mCompanyName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_form);
		
		mSaveBtn = (Button)findViewById(R.id.btn_ok);
		mSaveBtn.setOnClickListener(this);
		mCancelBtn = (Button)findViewById(R.id.btn_cancel);
		mCancelBtn.setOnClickListener(this);
		mCompanyName = (EditText)findViewById(R.id.companyname);
	}

	@Override
	public void onClick(View v) {
		if (v == mSaveBtn) {			
			String name = mCompanyName.getText().toString();
			// `getText().toString()` yields an empty string for an empty field, so the length
			// check is what rejects a blank name.
			if (name != null && name.length() > 0) {
				Database.getInstance().company().create(1000L, name, false, false, false, true, 0);
				setResult(RESULT_OK);
				finish();
			} else {
				// Display error
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.title_warning);
				alert.setMessage(Html.fromHtml("<font color='red'>Manufacturer company can not be blank</font>"));
				alert.setPositiveButton(R.string.btn_ok, null);
				alert.show();
			}
		}
		else if (v == mCancelBtn) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}

package com.brirelia;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirelia.database.Database;

import java.io.File;
import java.util.Date;

/**
 * Signature screen: SketchView's drawing board on white, with the "SignName" extra (who signs, e.g.
 * "Technician" or "Staff") shown under it. OK saves the signature as
 * <ext>/photo/signature-[SignName-]<tech>-<date>.jpg and returns RESULT_OK with its "filename";
 * Cancel returns RESULT_CANCELED.
 */
public class CaptureSignature extends SketchView {

	/**
	 * The filename extra must be set before super.onCreate, which reads it; the background and
	 * caption come after it, once the content view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String signName = getIntent().getStringExtra("SignName");

		// SketchView saves over the "filename" it is given, so a new signature gets its own file
		// name here; a recreated screen keeps the one already chosen.
		if (getIntent().getStringExtra("filename") == null) {
			File dir = new File(ApplicationLibrary.getInstance().getExternalStorage(), "photo");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			int technicianID = Database.getInstance().setting().getInt("TechnicianID", 0);
			// SignName "Staff" and TechnicianID 12 give signature-Staff-12-<date>.jpg; with no
			// SignName that part and its dash are left out, and an unset TechnicianID gives 0.
			String name = String.format("signature-%s%s-%s", signName != null ? signName + "-" : "",
					technicianID, DateFormat.format("dd-MM-yyyy-hh-mm-ss.jpg", new Date()));
			getIntent().putExtra("filename", new File(dir, name).getAbsolutePath());
		}

		super.onCreate(savedInstanceState);

		// The file does not exist yet, so there is no background picture: sign on white.
		findViewById(R.id.content).setBackgroundColor(Color.WHITE);

		if (signName != null) {
			TextView caption = new TextView(this);
			caption.setText(signName);
			caption.setTextColor(Color.DKGRAY);
			caption.setTextSize(20);
			caption.setPadding(16, 16, 16, 16);
			// Laid over the drawing board at the bottom left.
			addContentView(caption, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.LEFT));
		}
	}
}

/*
 * Dialog that shows the stored technician's contact name and the current date and time, and
 * collects a typed comment. OK passes the text to the host activity through the CommentCompleted
 * interface and then closes the dialog. Cancel closes it without calling back. The callback is
 * taken from the activity in onAttach and cleared in onDetach, so it is set only while the
 * fragment is attached.
 */
package com.brirelia.dialogfragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirelia.MainLibrary;
import com.brirelia.R;
import com.brirelia.database.Database;

import java.util.Date;

public class AssetCommentDialog extends DialogFragment {
    CommentCompleted mCallback;

    public interface CommentCompleted {
        void sendComment(String comment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asset_comment_dialog, container, false);

        // An unset TechnicianID setting falls back to 0, and that id selects the contact name that
        // is shown.
        int technicianId = Database.getInstance().setting().getInt("TechnicianID", 0 );
        Date now = MainLibrary.getCurrentDateTime();
        ((TextView)view.findViewById(R.id.contactname)).setText(
                Database.getInstance().contact().getContactName(technicianId));
        ((TextView)view.findViewById(R.id.date)).setText(
                MainLibrary.formatDate(now) + " " + MainLibrary.formatTime(now));

        final EditText commentEdit = (EditText)view.findViewById(R.id.comment);
        ((Button)view.findViewById(R.id.btn_ok)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is sent as typed, empty or not, before the dialog closes.
                        mCallback.sendComment(commentEdit.getText().toString());
                        AssetCommentDialog.this.dismiss();
                    }
                }
        );

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AssetCommentDialog.this.dismiss();
                    }
                }
        );
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is expected to implement CommentCompleted; if the cast fails, the
            // exception is only logged and mCallback keeps its previous value.
            mCallback = (CommentCompleted) activity;
        } catch (ClassCastException e) {
            Log.w("AssetCommentDialog", e.toString());
        }

    }

    @Override
    public void onDetach() {
        // Clears the reference to the activity so the fragment no longer holds it after detaching.
        mCallback = null;
        super.onDetach();
    }

}

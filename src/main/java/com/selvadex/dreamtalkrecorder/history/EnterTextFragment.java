/*
 * Shows a dialog with a single-line text field. On OK it passes the typed text to the target
 * fragment's onActivityResult with RESULT_OK and the text under EXTRA_TEXT; Cancel sends nothing.
 */
package com.selvadex.dreamtalkrecorder.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for one line of text and hands it to the target fragment's onActivityResult.
 */
public class EnterTextFragment extends DialogFragment {

    public static final String EXTRA_TEXT = "EnterTextFragment.EXTRA_TEXT";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // One line only, so the returned name holds no line breaks.
        editText.setSingleLine();

        return new AlertDialog.Builder(getActivity())
                .setTitle("Enter a name")
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a target set by the caller the text is dropped; an empty field
                        // is still delivered as an empty string.
                        if (getTargetFragment() != null) {
                            Intent data = new Intent();
                            data.putExtra(EXTRA_TEXT, editText.getText().toString());
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

/*
 * Asks for a file name, optionally with an extension shown as fixed text or chosen from a spinner,
 * and passes a non-empty name to a RenameListener. The public fields configure the dialog and must
 * be set before it is created. onCreateDialog builds the views and wires a text watcher that keeps
 * fileName equal to the field; onActivityCreated runs afterwards and puts buttonText and fileName
 * into the views. An empty name shows an error in place instead of calling the listener. Neither
 * button dismisses the dialog and it is not cancelable, so the listener or caller has to dismiss
 * it.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

import java.util.Locale;

public final class RenameVideoDialog extends AppCompatDialogFragment {

    /**
     * Read only when showExtension is true; showExtension false hides both the spinner and the
     * fixed text.
     */
    public boolean showExtensionSpinner = true;
    public boolean showExtension = true;
    public String buttonText = "Ok";
    /**
     * In spinner mode this is overwritten by the selected item; in fixed-text mode it is shown as
     * given.
     */
    public String extension = "m4a";
    public String fileName = "";

    View dialogView = null;
    public RenameListener listener = null;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setting the field text fires the watcher, which writes the same value back into
        // fileName.
        if (dialogView != null) {
            dialogView.findViewById(R.id.video_name_cont).requestFocus();
            ((Button) dialogView.findViewById(R.id.extract_audio)).setText(buttonText);
            ((EditText) dialogView.findViewById(R.id.video_name)).setText(fileName);
        }
    }

    public interface RenameListener {
        void onNameEntered(String name);
        void onCancel();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.diag_video_rename, null);

        //Since this dialog can be launched from different places, we use some internal variables to keep the info that this dialog need

        ((EditText) dialogView.findViewById(R.id.video_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps fileName equal to the field on every keystroke, so the OK check and
                // onActivityCreated read current text.
                fileName = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        if (showExtension) {
            if (showExtensionSpinner) {
                Spinner spinnerExtension = dialogView.findViewById(R.id.spinner_extension);
                spinnerExtension.setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.tv_extension).setVisibility(View.GONE);
                spinnerExtension.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 1 maps to mp3; position 0 and any other position map to m4a.
                        switch (position) {
                            case 0:
                            default:
                                extension = "m4a";
                                break;
                            case 1:
                                extension = "mp3";
                                break;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Selecting position 0 makes extension m4a once the spinner reports it, replacing
                // any value the caller set.
                spinnerExtension.setSelection(0);
            } else {
                TextView textView = dialogView.findViewById(R.id.tv_extension);
                textView.setVisibility(View.VISIBLE);
                // Example: extension mp3 is shown as .mp3.
                textView.setText(String.format(Locale.US, ".%s", extension));
                dialogView.findViewById(R.id.spinner_extension).setVisibility(View.GONE);
            }
        } else {
            dialogView.findViewById(R.id.spinner_extension).setVisibility(View.GONE);
            dialogView.findViewById(R.id.tv_extension).setVisibility(View.GONE);
        }

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Cancel only notifies the listener and leaves fileName as typed.
                if (id == R.id.cancel_creation) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                if (id == R.id.extract_audio) {
                    // Only a zero-length name is rejected; a name made of spaces is passed on
                    // unchanged.
                    if (fileName.isEmpty()) {

                        String newError = getString(R.string.empty_name);

                        // If the error string resource is empty, the error area is hidden instead
                        // of showing a blank message.
                        if (newError.isEmpty()) {
                            dialogView.findViewById(R.id.error_msg_cont).setVisibility(View.GONE);
                        } else {
                            ((TextView) dialogView.findViewById(R.id.error_msg)).setText(newError);
                            dialogView.findViewById(R.id.error_msg_cont).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (listener != null) {
                        listener.onNameEntered(fileName);
                        }
                    }
                }
            }
        };

        dialogView.findViewById(R.id.cancel_creation).setOnClickListener(buttonClickListener);
        dialogView.findViewById(R.id.extract_audio).setOnClickListener(buttonClickListener);

        ((Button) dialogView.findViewById(R.id.extract_audio)).setText(buttonText);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .create();
    }
}

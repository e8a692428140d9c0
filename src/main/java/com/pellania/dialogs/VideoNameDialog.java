/*
 * Builds a dialog that cannot be cancelled, asks for a video name and an output height, and
 * reports the choice through VideoCreationCallback. onCreateDialog inflates the layout, seeds a
 * random default name and spinner position 1, and wires a text watcher and a spinner listener that
 * keep videoName and videoHeight current. One shared button listener reads those fields when a
 * button is clicked. The only check on the name is that it is not empty before onCreate receives
 * it.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

import java.util.Random;

public final class VideoNameDialog extends AppCompatDialogFragment {
    /**
     * Set by the host before any click. When it is null, both buttons do nothing beyond the
     * empty-name check.
     */
    public VideoCreationCallback callback = null;
    /**
     * 360 matches spinner position 1, which onCreateDialog selects again when it builds the dialog.
     */
    private int videoHeight = 360;
    /**
     * Holds the inflated layout so the button listener and onActivityCreated can reach its child
     * views.
     */
    private View dialogView = null;
    private String videoName;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dialogView stays null until onCreateDialog has inflated it, so focus is only requested once the
        // view exists.
        if (dialogView != null) {
            dialogView.findViewById(R.id.video_name_cont).requestFocus();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog.Builder.setView attaches it afterwards.
        dialogView = getActivity()
                .getLayoutInflater().inflate(R.layout.diag_video_name, null);

        ((EditText) dialogView.findViewById(R.id.video_name))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public final void onTextChanged(CharSequence s, int start,
                                                    int before, int count) {
                        // Tracks every edit, so videoName follows the field text, including the
                        // setText call made below.
                        videoName = s.toString();
                    }

                    @Override
                    public final void beforeTextChanged(CharSequence s,
                                                        int start, int count,
                                                        int after) {
                        // Empty
                    }

                    @Override
                    public final void afterTextChanged(Editable s) {
                        // Empty
                    }
                });

        Spinner spinner = dialogView.findViewById(R.id.quality_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view,
                                             int position, long id) {
                // Maps spinner position to height: 0 gives 240, 1 gives 360, 2 gives 480, 3 gives
                // 720, and any other position, such as 4, gives 1080.
                videoHeight = position == 0 ?
                        240 : position == 1 ?
                        360 : position == 2 ?
                        480 : position == 3 ? 720 : 1080;
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                // Empty
            }
        });

        spinner.setSelection(1);

        // The default name is video_ followed by a number from 0 to 999999, so the create button
        // works without any typing.
        videoName = "video_" + new Random().nextInt(1000000);
        ((EditText) dialogView.findViewById(R.id.video_name)).setText(videoName);

        // One listener serves both buttons and branches on the clicked view's id; neither branch
        // dismisses the dialog.
        final View.OnClickListener btnL = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                switch (v.getId()) {
                    case R.id.create_video:
                        if (videoName.isEmpty()) {
                            String errorMessage = getString(R.string.empty_name);
                            // If the empty_name string resource is blank, the error container is
                            // hidden instead of showing a blank message.
                            if (errorMessage.isEmpty()) {
                                dialogView.findViewById(R.id.error_msg_cont)
                                        .setVisibility(View.GONE);
                            } else {
                                ((TextView) dialogView.findViewById(R.id.error_msg))
                                        .setText(errorMessage);
                                dialogView.findViewById(R.id.error_msg_cont)
                                        .setVisibility(View.VISIBLE);
                            }
                        } else if (callback != null) {
                            callback.onCreate(videoName, videoHeight);
                        }
                        break;
                    case R.id.cancel_creation:
                        if (callback != null) {
                            callback.onCancel();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        dialogView.findViewById(R.id.cancel_creation).setOnClickListener(btnL);
        dialogView.findViewById(R.id.create_video).setOnClickListener(btnL);

        // setCancelable(false) stops back presses and outside touches from dismissing the dialog.
        return new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).create();
    }

    /**
     * Receives the outcome: onCancel from the cancel button, or onCreate with the non-empty name
     * and the chosen height.
     */
    public interface VideoCreationCallback {
        void onCancel();

        void onCreate(String videoName, int videoHeight);
    }
}

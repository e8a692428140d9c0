/*
 * Shows a progress bar with optional top text, a side text view and up to two buttons, and reports
 * button presses and dismissal to a DialogCallbacks listener. onCreateDialog inflates the layout,
 * captures leftText and progressBar into public fields and hides any part whose text is null or
 * empty. onActivityCreated then sets the captions and applies maxProgress. Callers drive progress
 * afterwards through the public progressBar and leftText. Buttons do not dismiss the dialog; it is
 * cancelable, and every dismissal reaches listener.onDismiss.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

public final class ProgressDialog extends AppCompatDialogFragment {

    View dialogView;
    public DialogCallbacks listener = null;
    /**
     * Applied to the bar in onCreateDialog and to leftText's visibility in onActivityCreated;
     * false keeps the bar determinate with leftText visible.
     */
    private boolean indeterminate = false;

    /**
     * Applied to progressBar only in onActivityCreated, so set it before that runs.
     */
    public int maxProgress = 0;

    /**
     * Unlike MessageDialog, these text fields may be null, which is treated like empty.
     */
    public String topText = "";
    public String okText = "";
    public String cancelText = "";
    /**
     * Public so callers can update the text and bar after onCreateDialog has filled them in.
     */
    public TextView leftText = null;
    /**
     * Null until onCreateDialog runs, so callers can only update progress after the dialog is
     * created.
     */
    public ProgressBar progressBar = null;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (topText != null) {
            if (!topText.isEmpty()) {
        ((TextView) dialogView.findViewById(R.id.top_text)).setText(topText);
            }
        }
        if (okText != null) {
            if (!okText.isEmpty()) {
        ((Button) dialogView.findViewById(R.id.alert_ok)).setText(okText);
            }
        }
        if (cancelText != null) {
            if (!cancelText.isEmpty()) {
        ((Button) dialogView.findViewById(R.id.alert_cancel)).setText(cancelText);
            }
        }

        if (progressBar != null) {
            // Example: maxProgress 100 makes setProgress(50) fill half the bar, and the default 0
            // leaves a maximum of 0 until a caller changes it.
            progressBar.setMax(maxProgress);
        }

        if (indeterminate) {
            if (leftText != null) {
                leftText.setVisibility(View.GONE);
            }
        } else {
            if (leftText != null) {
                leftText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.fr_my_progress_dialog, null);

        leftText = dialogView.findViewById(R.id.left_text);
        progressBar = dialogView.findViewById(R.id.bar);
        progressBar.setIndeterminate(indeterminate);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.alert_ok) {
                    if (listener != null) {
                        listener.onOk();
                    }
                } else if (id == R.id.alert_cancel) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        };

        // Null or empty topText hides the label; null or empty button text hides that button and
        // leaves it unwired.
        if (topText != null && !topText.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.top_text)).setText(topText);
        } else {
            dialogView.findViewById(R.id.top_text).setVisibility(View.GONE);
        }

        if (okText != null && !okText.isEmpty()) {
            dialogView.findViewById(R.id.alert_ok).setOnClickListener(buttonClickListener);
        } else {
            dialogView.findViewById(R.id.alert_ok).setVisibility(View.GONE);
        }
        if (cancelText != null && !cancelText.isEmpty()) {
            dialogView.findViewById(R.id.alert_cancel).setOnClickListener(buttonClickListener);
        } else {
            dialogView.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(true)
                .create();
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}

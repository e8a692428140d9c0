/*
 * Shows an optional title, body text and up to two buttons, each hidden when its text field is
 * empty, and forwards OK, cancel and dismissal to a DialogCallbacks listener. The text fields are
 * read in onCreateDialog to decide what is shown and wired, then again in onActivityCreated to
 * fill in text. They must therefore be set before the dialog is shown, and none may be null. The
 * buttons do not dismiss the dialog; it is cancelable, so back can close it, and any dismissal
 * reaches listener.onDismiss.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

public final class MessageDialog extends AppCompatDialogFragment {

    /**
     * Button captions are set only here; onCreateDialog just wires or hides the buttons.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!titleText.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(titleText);
        }
        if (!bodyText.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.alert_body)).setText(bodyText);
        }
        if (!okText.isEmpty()) {
            ((Button) dialogView.findViewById(R.id.alert_ok)).setText(okText);
        }
        if (!cancelText.isEmpty()) {
            ((Button) dialogView.findViewById(R.id.alert_cancel)).setText(cancelText);
        }
    }

    /**
     * Package-visible; filled by onCreateDialog and reused by onActivityCreated.
     */
    View dialogView;
    public DialogCallbacks listener = null;
    /**
     * An empty okText hides the OK button and leaves it without a click listener; cancelText works
     * the same way for Cancel.
     */
    public String okText = "";
    public String cancelText = "";
    public String titleText = "";
    public String bodyText = "";

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.fr_my_alert_dialog, null);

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

        // An empty title or body is hidden rather than left blank, so the layout collapses around
        // it.
        if (!titleText.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.alert_title)).setText(titleText);
        } else {
            dialogView.findViewById(R.id.alert_title).setVisibility(View.GONE);
        }

        if (!bodyText.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.alert_body)).setText(bodyText);
        } else {
            dialogView.findViewById(R.id.alert_body).setVisibility(View.GONE);
        }

        if (!okText.isEmpty()) {
            dialogView.findViewById(R.id.alert_ok).setOnClickListener(buttonClickListener);
        } else {
            dialogView.findViewById(R.id.alert_ok).setVisibility(View.GONE);
        }
        if (!cancelText.isEmpty()) {
            dialogView.findViewById(R.id.alert_cancel).setOnClickListener(buttonClickListener);
        } else {
            dialogView.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(true)
                .create();
    }

    /**
     * Runs for every dismissal, including back presses, so onDismiss also follows onOk or onCancel
     * once the host closes the dialog.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}

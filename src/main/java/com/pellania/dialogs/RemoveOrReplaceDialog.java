/*
 * Offers a remove button and a replace button, reports the answer as a boolean to a listener, and
 * also reports when the dialog goes away. The dialog is not cancelable and neither button
 * dismisses it, so the listener or caller must dismiss it, and that dismissal then triggers
 * onDismissed.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

public final class RemoveOrReplaceDialog extends AppCompatDialogFragment {

    private View dialogView = null;
    public RemoveOrReplaceListener listener = null;

    public interface RemoveOrReplaceListener {
        void onDismissed();
        /**
         * True for the remove button, false for replace.
         */
        void onRemoveOrReplace(boolean remove);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.diag_remove_or_replace_song, null);

        View.OnClickListener listenButtons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, both buttons do nothing.
                if (listener != null) {
                    int id = v.getId();
                    if (id == R.id.remove_song) {
                        listener.onRemoveOrReplace(true);
                    }
                    if (id == R.id.replace_song) {
                        listener.onRemoveOrReplace(false);
                    }
                }
            }
        };
        Button replace = dialogView.findViewById(R.id.replace_song);
        Button remove = dialogView.findViewById(R.id.remove_song);
        replace.setOnClickListener(listenButtons);
        remove.setOnClickListener(listenButtons);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .create();
    }

    /**
     * Fires on every dismissal, wherever it was requested.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}

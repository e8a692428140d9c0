/*
 * Shows a menu of four items and forwards every tap, the close item included, to a single listener
 * that tells them apart by the clicked view. The listener also gets onShown from onActivityCreated
 * and onDismissed on dismissal. The dialog is not cancelable and no item dismisses it here, so the
 * listener or caller must dismiss it.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

public final class ThumbnailMenuDialog extends AppCompatDialogFragment {

    /**
     * Public so code holding the dialog can look up menu views after onCreateDialog.
     */
    public View dialogView;
    public ThumbnailMenuListener listener = null;

    public interface ThumbnailMenuListener {
        /**
         * Called from onActivityCreated after super, every time that runs.
         */
        void onShown();
        void onItemClick(View view);
        void onDismissed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            listener.onShown();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast requires the host activity to be MainActivity.
        LayoutInflater inflater = ((MainActivity)getActivity()).getLayoutInflater();
        dialogView = inflater.inflate(R.layout.thumbnail_menu, null);
        View.OnClickListener itemsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps are ignored, the close item included.
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        };

        dialogView.findViewById(R.id.del_thumb).setOnClickListener(itemsListener);
        dialogView.findViewById(R.id.add_text).setOnClickListener(itemsListener);
        dialogView.findViewById(R.id.close_thumb_menu).setOnClickListener(itemsListener);
        dialogView.findViewById(R.id.add_animation).setOnClickListener(itemsListener);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .create();
    }
}

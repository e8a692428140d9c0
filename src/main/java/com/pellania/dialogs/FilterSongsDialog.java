/*
 * Offers a single-choice list of song filters, preselects one from selectedFilter and reports the
 * choice through listener. onCreateDialog inflates the view and wires OK and Cancel.
 * onActivityCreated runs after it and checks the radio button that matches selectedFilter. Neither
 * button dismisses the dialog and it is not cancelable, so the listener or caller has to dismiss
 * it.
 */
package com.pellania.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.R;

public final class FilterSongsDialog extends AppCompatDialogFragment {

    /**
     * Values 0-5 check one category in onActivityCreated; 6 or any other value checks "show all".
     */
    public int selectedFilter = 6;
    private View dialogView = null;
    public FilterSongsListener listener = null;

    /**
     * Must be set before a button is pressed; with no listener, both buttons do nothing.
     */
    public interface FilterSongsListener {
        void onCancel();
        void onFilterSelected(int songsFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads dialogView, so the view inflated in onCreateDialog must already exist when this runs.
        switch (selectedFilter) {
            case 0:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_ringtone)).setChecked(true);
                break;
            case 1:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_music)).setChecked(true);
                break;
            case 2:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_alarm)).setChecked(true);
                break;
            case 3:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_notification)).setChecked(true);
                break;
            case 4:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_mp3)).setChecked(true);
                break;
            case 5:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_m4a)).setChecked(true);
                break;
            default:
                ((RadioButton) dialogView.findViewById(R.id.filter_show_all)).setChecked(true);
                break;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept in a field because the click listener and onActivityCreated both look up views in
        // it.
        dialogView = inflater.inflate(R.layout.diag_filter_songs, null);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.cancel && listener != null) {
                    listener.onCancel();
                }
                // The listener receives the view id of the checked radio button, which RadioGroup
                // gives as -1 when none is checked, so the listener must map ids back to filters.
                if (id == R.id.ok && listener != null) {
                    int checketItemId = ((RadioGroup) dialogView.findViewById(R.id.radioButtons)).getCheckedRadioButtonId();
                    listener.onFilterSelected(checketItemId);
                }
            }
        };

        dialogView.findViewById(R.id.cancel).setOnClickListener(buttonClickListener);
        dialogView.findViewById(R.id.ok).setOnClickListener(buttonClickListener);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .create();
    }
}

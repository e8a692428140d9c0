/*
 * Turns a spinner choice into values on the selected thumb's settings, choosing which setting by
 * the id of the spinner that fired. The start and end spinners store an effect code with a fixed
 * 0.5 duration. The during spinner also shows or hides the zoom and focus rows, and the zoom
 * spinner parses its own label. Each handled spinner then asks the preview controller to redraw so
 * the edit shows at once. Nothing changes until a thumb is selected, and clearing the selection is
 * ignored.
 */
package com.pellania.editor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.VideoSettings;

/**
 * Handles effects selected
 */
final class EffectSpinnerListener implements Spinner.OnItemSelectedListener
{
    final EditorFragment fragment;

    EffectSpinnerListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The parent is cast to Spinner so its view id can be read. The id, not the position alone,
     * decides which setting changes, because the same position means different effects on
     * different spinners.
     */
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        VideoSettings selectedEffectValues;
        // Without a selected thumb there are no settings to edit, so the choice is dropped and the
        // preview is not redrawn.
        if (fragment.selectedThumb == null)
        {
            return;
        }

        selectedEffectValues = fragment.selectedThumb.settings;
        final Spinner s = (Spinner) parent;
        // A spinner id not handled below changes nothing and triggers no redraw.
        switch(s.getId()) {
            case R.id.start_spinner:
                // Any start effect sets enterDuration to 0.5; position 0 or any unlisted position clears
                // both values to 0.
                selectedEffectValues.enterDuration = 0.5f;
                if (position == 1)
                    selectedEffectValues.enterEffect = 3;
                else if (position == 2)
                    selectedEffectValues.enterEffect = 8;
                else if (position == 3)
                    selectedEffectValues.enterEffect = 1;
                else if (position == 4)
                    selectedEffectValues.enterEffect = 10;
                else if (position == 5)
                    selectedEffectValues.enterEffect = 7;
                else if (position == 6)
                    selectedEffectValues.enterEffect = 9;
                else {
                    selectedEffectValues.enterDuration = 0f;
                    selectedEffectValues.enterEffect = 0;
                }
                fragment.previewController.refreshScreen();
                break;
            case R.id.end_spinner:
                // Same pattern for the end effect: exitDuration is 0.5 when one is chosen, 0 with
                // exitEffect 0 otherwise.
                selectedEffectValues.exitDuration = 0.5f;
                if (position == 1)
                    selectedEffectValues.exitEffect = 4;
                else if (position == 2)
                    selectedEffectValues.exitEffect = 2;
                else {
                    selectedEffectValues.exitDuration = 0f;
                    selectedEffectValues.exitEffect = 0;
                }
                fragment.previewController.refreshScreen();
                break;
            case R.id.during_spinner:
                // The zoom and focus rows are looked up in the fragment's root view on every
                // selection. They are only visible while a during effect is chosen.
                final LinearLayout max_zoom_cont = fragment.rootView.findViewById(R.id.max_zoom_container);
                final LinearLayout center_focus_cont = fragment.rootView.findViewById(R.id.center_focus_cont);
                // Positions 1 and 2 store different during effects and both show the two rows. Any
                // other position hides the rows and stores 0.
                if (position == 1) {
                    max_zoom_cont.setVisibility(View.VISIBLE);
                    center_focus_cont.setVisibility(View.VISIBLE);
                    selectedEffectValues.duringEffect = 5;
                }
                else if (position == 2) {
                    max_zoom_cont.setVisibility(View.VISIBLE);
                    center_focus_cont.setVisibility(View.VISIBLE);
                    selectedEffectValues.duringEffect = 6;
                }
                else {
                    max_zoom_cont.setVisibility(View.GONE);
                    center_focus_cont.setVisibility(View.GONE);
                    selectedEffectValues.duringEffect = 0;
                }
                fragment.previewController.refreshScreen();
                break;
            case R.id.max_zoom_spinner:
                // The label's last character is cut off before parsing. For example, a label
                // "1.5x" becomes "1.5" and sets zoom to 1.5.
                String selectedValue = s.getItemAtPosition(position).toString();
                selectedEffectValues.zoom = Float.valueOf(selectedValue.substring(0, selectedValue.length()-1));
                fragment.previewController.refreshScreen();
                break;
        }
    }

    /**
     * When the selection is cleared, the thumb's settings stay as they were.
     */
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}

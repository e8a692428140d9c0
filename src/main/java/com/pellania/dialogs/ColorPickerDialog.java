/*
 * Shows a color wheel with linked saturation/value and opacity bars, starting at initialColor,
 * plus a strip of recent colors that can be tapped to load one into the wheel. The public fields
 * are read once while onCreateDialog builds the view, so they must be set before the dialog is
 * created. OK hands the wheel's current color to colorListener and dismisses, while Cancel
 * dismisses without a callback. The dialog is not cancelable, so these two buttons are the way
 * out.
 */
package com.pellania.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.RecentColors;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;

public final class ColorPickerDialog extends AppCompatDialogFragment {
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public ColorSelectedListener colorListener = null; //receives the color chosen when OK is pressed
    /**
     * Read only in onCreateDialog, so changing it after the dialog is built does not move the
     * wheel.
     */
    public int initialColor = 0;
    private View dialogView = null;

    /**
     * When null, the recent-colors strip keeps its layout visibility; when empty, the strip is
     * hidden.
     */
    public ArrayList<Integer> recentColors= null;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast requires the host activity to be MainActivity.
        LayoutInflater inflater = ((MainActivity) getActivity()).getLayoutInflater();
        dialogView = inflater.inflate(R.layout.diag_color_picker, null);

        //We need this to be able to keep the picker instance to be able to use it on click listeners
        final ColorPicker picker = dialogView.findViewById(R.id.picker);

        SVBar svBar = dialogView.findViewById(R.id.svbar);
        OpacityBar opacityBar = dialogView.findViewById(R.id.opacitybar);

        // Connects both bars to the wheel so they edit the same color.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        // Both center halves start at initialColor, so old and new match until the user changes
        // the color.
        picker.setOldCenterColor(initialColor);
        picker.setNewCenterColor(initialColor);
        picker.setColor(initialColor);

        final RecentColors recentColorsView = dialogView.findViewById(R.id.rc_container);
        // Only a finger lift picks a swatch, and returning true consumes every touch event.
        recentColorsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int savedColor = 0;

                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        int x = (int) motionEvent.getX();
                        int count = recentColorsView.colors.size();
                        if (count != 0) {
                            int height = recentColorsView.getHeight();
                            //Each swatch is as wide as the view is high, plus a 10% gap; the newest color is drawn first
                            int slot = x / (height + (int) (height * 0.1F));
                            // Example: a height of 100 gives a slot width of 100 + 10 = 110, so x
                            // = 250 lands in slot 2, and with 5 colors that is position 5 - 1 - 2
                            // = 2. A slot past the last color leaves savedColor at 0.
                            if (slot <= recentColorsView.colors.size() - 1) {
                                int position = recentColorsView.colors.size() - 1 - slot;
                                int colorIndex = 0;
                                // A touch far enough left of the view gives a negative slot, which
                                // makes position pass the last index; that case is clamped to the
                                // last color.
                                if (position >= 0) {
                                    if (position >= recentColorsView.colors.size()) {
                                        colorIndex = recentColorsView.colors.size() - 1;
                                    } else {
                                        colorIndex = position;
                                    }
                                }
                                savedColor = recentColorsView.colors.get(colorIndex).intValue();
                            }
                        }
                        break;
                }

                // A color value of 0 counts as no pick, so the wheel is left unchanged.
                if (savedColor != 0){
                    picker.setColor(savedColor);
                }
                return true;
            }
        });

        if (recentColors != null) {
            recentColorsView.setColors(recentColors);
            if (recentColors.size() > 0) {
                recentColorsView.setVisibility(View.VISIBLE);
            } else {
                recentColorsView.setVisibility(View.GONE);
            }
        }

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The color is read from the wheel at press time.
                if (id == R.id.ok) {
                    if (colorListener != null) {
                        colorListener.onColorSelected(picker.getColor());
                    }
                    dismiss();
                } else if (id == R.id.cancel) {
                    dismiss();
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

    //Notified with the color chosen in this dialog
    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }
}

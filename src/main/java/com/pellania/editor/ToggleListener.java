/*
 * Writes a switch's checked state into the selected thumb's enabled setting and redraws the
 * preview. The change is ignored when no thumb is selected or the thumb has no settings.
 */
package com.pellania.editor;

import android.widget.CompoundButton;

/**
 * Handles the slide on or off
 */
final class ToggleListener implements CompoundButton.OnCheckedChangeListener
{
    final EditorFragment fragment;

    ToggleListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isEnabled)
    {
        if (fragment.selectedThumb == null || fragment.selectedThumb.settings == null)
        {
            return;
        }

        fragment.selectedThumb.settings.enabled = isEnabled;
        buttonView.setChecked(isEnabled);
        fragment.previewController.refreshScreen();
    }
}

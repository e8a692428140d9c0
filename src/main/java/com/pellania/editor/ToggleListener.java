package com.pellania.editor;

import android.widget.CompoundButton;

/**
 * Handles the slide on or off
 */
final class ToggleListener implements CompoundButton.OnCheckedChangeListener
{
    final EditorFragment f;

    ToggleListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * Ignored when no thumb or no settings are selected.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isEnabled)
    {
        if (f.selectedThumb == null || f.selectedThumb.settings == null)
        {
            return;
        }

        f.selectedThumb.settings.enabled = isEnabled;
        // setChecked with an unchanged state does not fire this listener again.
        buttonView.setChecked(isEnabled);
        f.previewController.refreshScreen();
    }
}

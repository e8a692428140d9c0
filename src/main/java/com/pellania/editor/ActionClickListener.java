package com.pellania.editor;

import android.view.View;

/**
 * Action handler
 */
final class ActionClickListener implements View.OnClickListener
{
    final EditorFragment f;

    ActionClickListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * Delegates clicks on the add panel to the fragment.
     */
    public final void onClick(final View v)
    {
        f.handleAddPanelClick(v);
    }
}

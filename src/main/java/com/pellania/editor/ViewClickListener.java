package com.pellania.editor;

import android.view.View;

/**
 * View handler
 */
final class ViewClickListener implements View.OnClickListener
{
    final EditorFragment f;

    ViewClickListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * Delegates clicks on the animation panel to the fragment.
     */
    public final void onClick(final View v)
    {
        f.handleAnimationPanelClick(v);
    }
}

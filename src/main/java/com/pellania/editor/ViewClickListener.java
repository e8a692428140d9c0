/*
 * Forwards every click on the views it is attached to to the editor fragment's animation-panel
 * click handler.
 */
package com.pellania.editor;

import android.view.View;

/**
 * View handler
 */
final class ViewClickListener implements View.OnClickListener
{
    final EditorFragment fragment;

    ViewClickListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        fragment.handleAnimationPanelClick(v);
    }
}

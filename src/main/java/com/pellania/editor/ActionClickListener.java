/*
 * Forwards every click on the views it is attached to to the editor fragment's add-panel click
 * handler.
 */
package com.pellania.editor;

import android.view.View;

/**
 * Action handler
 */
final class ActionClickListener implements View.OnClickListener
{
    final EditorFragment fragment;

    ActionClickListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        fragment.handleAddPanelClick(v);
    }
}

/*
 * Calls showThumbMenuItems on the editor fragment when run, so the call can be posted to run
 * later.
 */
package com.pellania.editor;

/**
 * Shows the thumb menu items
 */
final class RefreshRunnable implements Runnable
{
    final EditorFragment fragment;

    RefreshRunnable(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        fragment.showThumbMenuItems();
    }
}

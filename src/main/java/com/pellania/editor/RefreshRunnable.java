package com.pellania.editor;

/**
 * Shows the thumb menu items
 */
final class RefreshRunnable implements Runnable
{
    final EditorFragment f;

    RefreshRunnable(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * Wraps showThumbMenuItems so it can be run later as a Runnable.
     */
    public final void run()
    {
        f.showThumbMenuItems();
    }
}

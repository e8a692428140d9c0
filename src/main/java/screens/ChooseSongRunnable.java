/*
 * Deferred action for the Choose Song screen, chosen at construction: which 0 leaves the screen
 * through goBack, and any other value reapplies the filter.
 */
package screens;

import com.pellania.fragments.ChooseSongFragment;

/**
 * The Choose Song screen's retries once its list stops scrolling: 0 back, 1 the search.
 */
public final class ChooseSongRunnable implements Runnable
{
    private final ChooseSongFragment fragment;
    private final int which;

    public ChooseSongRunnable(ChooseSongFragment fragment, int which)
    {
        this.fragment = fragment;
        this.which = which;
    }

    @Override
    public void run()
    {
        if (which == 0) fragment.goBack();
        else fragment.applyFilter();
    }
}

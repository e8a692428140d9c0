/*
 * Deferred action for MyVideosFragment: which 0 runs the fragment's onBackPressed, and any other
 * value reapplies the search filter.
 */
package screens;

import com.pellania.fragments.MyVideosFragment;

/**
 * The other-version My Videos screen's retries once its list stops scrolling: 0 back, 1 the search.
 */
public final class FragmentRunnable implements Runnable
{
    private final MyVideosFragment fragment;
    private final int which;

    public FragmentRunnable(MyVideosFragment fragment, int which)
    {
        this.fragment = fragment;
        this.which = which;
    }

    @Override
    public void run()
    {
        if (which == 0) fragment.onBackPressed();
        else fragment.applySearchFilter();
    }
}

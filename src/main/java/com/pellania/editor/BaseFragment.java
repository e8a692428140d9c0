package com.pellania.editor;

import android.support.v4.a.h;
import android.view.MenuItem;

/**
 * Parent class of all fragments
 */

public class BaseFragment extends h
{
    /**
     * Name of the fragment to go back to, read under "BACK_FRAGMENT"; null is the default.
     */
    public final String getBackFragment()
    {
        return p.getString("BACK_FRAGMENT", null);
    }

    public void setTitle2(final CharSequence title)
    {
    }

    public void setSubtitle(final String subtitle)
    {
    }

    public void onHide()
    {
    }

    public void setupActionBar()
    {
    }

    /**
     * Base hooks do nothing; returning false reports the menu item as not handled.
     */
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        return false;
    }

    public void onBackPressed()
    {
    }

    public void onReset()
    {
    }
}

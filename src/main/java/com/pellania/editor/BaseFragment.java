package com.pellania.editor;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Parent class of all fragments
 */

public class BaseFragment extends Fragment
{
    /**
     * Name of the fragment to go back to, read under "BACK_FRAGMENT"; null is the default.
     */
    public final String getBackFragment()
    {
        return getArguments().getString("BACK_FRAGMENT", null);
    }

    public void setSearchText(final CharSequence text)
    {
    }

    public void openScreen(final String screen)
    {
    }

    public void onHide()
    {
    }

    public void setupActionBar()
    {
    }

    /**
     * Drawer hook; base hooks do nothing; returning false reports the menu item as not handled.
     */
    public boolean onNavigationItemSelected(final MenuItem item)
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

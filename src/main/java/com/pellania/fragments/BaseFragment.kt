/*
 * Extends the editor's BaseFragment with hooks a screen overrides: search text, arriving intents
 * and a switch for the options menu. Search text set by the activity is turned into a String for
 * onQueryTextChange.
 */
package com.pellania.fragments

import android.content.Intent

/**
 * Parent class of the projects screen: the editor's BaseFragment, with the screen's hooks.
 */
open class BaseFragment : com.pellania.editor.BaseFragment() {

    /** The screen has an options menu. */
    fun enableOptionsMenu() {
        setHasOptionsMenu(true)
    }

    /** Text typed in the action bar's search view. */
    open fun onQueryTextChange(newText: String) {
    }

    /** An intent that arrives while the screen is shown. */
    open fun onNewIntent(intent: Intent) {
    }

    // MainActivity hands the search text on through setSearchText
    override fun setSearchText(title: CharSequence) {
        onQueryTextChange(title.toString())
    }
}

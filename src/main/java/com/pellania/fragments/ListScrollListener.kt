/*
 * Reports a RecyclerView's scroll state to the fragment that owns the list, writing a boolean on
 * the field of the fragment class that kind selects; kinds other than 1 to 3 do nothing.
 */
package com.pellania.fragments

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * The screens' list scroll listener: tells the fragment whether its list is scrolling
 * (kind 1: ChooseSongFragment, 2: MyProjectsFragment, 3: MyVideosFragment).
 */
class ListScrollListener(private val fragment: Fragment, private val kind: Int) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Dragging and settling both count as scrolling; only SCROLL_STATE_IDLE clears the flag.
        val scrolling = newState != RecyclerView.SCROLL_STATE_IDLE
        when (kind) {
            1 -> (fragment as ChooseSongFragment).isOnTop = scrolling
            2 -> (fragment as MyProjectsFragment).scrolling = scrolling
            3 -> (fragment as MyVideosFragment).scrolling = scrolling
        }
    }
}

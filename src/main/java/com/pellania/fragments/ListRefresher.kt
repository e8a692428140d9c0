/*
 * run calls refreshList on the fragment, passing the fragment itself.
 */
package com.pellania.fragments


/**
 * Applies the search text to the projects list again once it stops scrolling (the int is unused).
 */
class ListRefresher(private val fragment: MyProjectsFragment, unused: Int) : Runnable {
    override fun run() {
        fragment.refreshList(fragment)
    }
}

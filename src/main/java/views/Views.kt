/*
 * Extension that hides a view and frees its layout space.
 */
package views

import android.view.View

fun View.hide() {
    visibility = View.GONE
}

/*
 * Routes dialogs through MainActivity: DialogFragments go to its fragment manager, and yes/no
 * questions to its confirm dialog. The int overload turns a string resource into text first.
 * Delete confirmations use the default texts and act only on yes.
 */
package com.pellania.dialogs

import androidx.fragment.app.DialogFragment
import com.pellania.imagestovideo.MainActivity
import com.pellania.imagestovideo.R

object AppDialogs {
    fun showDialogFragment(activity: MainActivity, dialog: DialogFragment, tag: String) {
        dialog.show(activity.supportFragmentManager, tag)
    }

    fun showDeleteConfirmation(activity: MainActivity, message: String, onYes: Runnable) {
        showConfirmation(activity, null, message, null, null, onYes, null, null)
    }

    fun showConfirmation(activity: MainActivity, title: String?, message: Int, yes: String?, no: String?,
                         onYes: Runnable?, onNo: Runnable?, onDismiss: Runnable?) {
        showConfirmation(activity, title, activity.getString(message), yes, no, onYes, onNo, onDismiss)
    }

    /** A question in MainActivity's confirm dialog (null texts: no title, yes and no); either button closes it. */
    fun showConfirmation(activity: MainActivity, title: String?, message: String, yes: String?, no: String?,
                         onYes: Runnable?, onNo: Runnable?, onDismiss: Runnable?) {
        // Null button texts fall back to the yes and no strings, and a null title becomes empty
        // text.
        val yesText = yes ?: activity.getString(R.string.yes)
        val noText = no ?: activity.getString(R.string.no)
        activity.showConfirmDialog(title ?: "", message, yesText, noText, object : DialogCallbacks {
            override fun onOk() {
                // Both buttons dismiss the dialog before running their action.
                activity.confirmDialog.dismiss()
                onYes?.run()
            }

            override fun onCancel() {
                activity.confirmDialog.dismiss()
                onNo?.run()
            }

            override fun onDismiss() {
                onDismiss?.run()
            }
        })
    }
}

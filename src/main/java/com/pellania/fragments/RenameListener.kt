/*
 * Handles the rename dialog's two answers for one project. Both dismiss the dialog tagged
 * "ProjectName", and an entered name then goes to the fragment's view model as a rename of that
 * project.
 */
package com.pellania.fragments

import androidx.fragment.app.DialogFragment
import com.pellania.db.Project
import com.pellania.dialogs.RenameVideoDialog

/**
 * The rename dialog's answer on MyProjectsFragment: stores the project's new name (the int is unused).
 */
class RenameListener(private val project: Project, unused: Int, private val fragment: MyProjectsFragment) :
    RenameVideoDialog.RenameListener {

    override fun onNameEntered(name: String) {
        close()
        fragment.vm.update { it.rename(project, name) }
    }

    override fun onCancel() = close()

    private fun close() {
        (fragment.requireActivity().supportFragmentManager.findFragmentByTag("ProjectName") as DialogFragment).dismiss()
    }
}

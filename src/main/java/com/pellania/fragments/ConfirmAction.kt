/*
 * Picks projects from the adapter's current list: the one at the view model's selectedPosition, or
 * every flagged one. A single vm.update then deletes each project's row and its file in the
 * projects directory.
 */
package com.pellania.fragments

import utils.FileUtils
import java.io.File

/**
 * The yes of MyProjectsFragment's delete questions: kind 0 deletes the project at the selected
 * position, kind 1 the selected projects; each with its file.
 */
class ConfirmAction(private val fragment: MyProjectsFragment, private val kind: Int) : Runnable {
    override fun run() {
        val items = fragment.adapter.items()
        val chosen = if (kind == 0) listOf(items[fragment.vm.selectedPosition]) else items.filter { it.selected }
        val directory = FileUtils.projectsDirectory(fragment.requireActivity())
        fragment.vm.update { dao ->
            chosen.forEach {
                dao.delete(it)
                File(directory, it.fileName).delete()
            }
        }
    }
}

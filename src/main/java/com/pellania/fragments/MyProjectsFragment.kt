/*
 * Shows the saved projects in a RecyclerView and lets the user open, search, rename and delete
 * them, or multi-select them for bulk deletion. The project list lives in the
 * MyProjectsViewModel's projects LiveData, which is loaded once and reloaded whenever the filter
 * changes. Its observer hands each list to ProjectsAdapter and then re-checks the search text.
 * Adapter callbacks and menu actions all end in updateMenuState, which hides every action-bar item
 * and then shows only those that fit the current mode and selection count.
 */
package com.pellania.fragments

import utils.ToastUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellania.dialogs.RenameVideoDialog
import com.pellania.imagestovideo.MainActivity
import com.pellania.imagestovideo.R
import adapters.ProjectsAdapter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.view.iterator
import databinding.FrMyProjectsBinding
import screens.MyProjectsViewModel
import utils.AppDispatchers
import utils.FileUtils
import com.pellania.dialogs.AppDialogs
import java.io.File

class MyProjectsFragment : BaseFragment(), PopupMenu.OnMenuItemClickListener {
    lateinit var adapter: ProjectsAdapter
    /**
     * Set in onCreateOptionsMenu; until then it is null, so menu lookups return null and showing
     * or hiding items does nothing.
     */
    private var optionsMenu: Menu? = null
    /**
     * Scoped to this fragment, so the loaded list and filter survive the view being destroyed and
     * recreated.
     */
    lateinit var vm: MyProjectsViewModel
    /**
     * Latest text from the search box; refreshList compares it with lastFilter to skip repeated
     * reloads for the same query.
     */
    private var searchQuery = ""
    private var lastFilter = ""
    /**
     * While true, refreshList posts a retry instead of applying the query.
     */
    var scrolling = false
    private var _binding: FrMyProjectsBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        vm = ViewModelProvider(this)[MyProjectsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        enableOptionsMenu()
        // The binding is built by hand: each required child is looked up in turn, and missingId is
        // advanced so the error names the first view that is absent.
        val view = inflater.inflate(R.layout.fr_my_projects, container, false)
        val layout = view as ConstraintLayout
        // Id reported when a required child view is missing
        var missingId = R.id.no_items_message
        val noItemsMessage = view.findViewById<TextView?>(R.id.no_items_message)
        if (noItemsMessage != null) {
            missingId = R.id.rv_projects
            val rvProjects = view.findViewById<RecyclerView?>(R.id.rv_projects)
            if (rvProjects != null) {
                _binding = FrMyProjectsBinding(layout, layout, noItemsMessage, rvProjects, 8)
                return layout
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        optionsMenu = menu
        inflater.inflate(R.menu.action_bar_my_projects, menu)
        val searchItem = menu.findItem(R.id.action_search)
        (requireActivity() as MainActivity).setupSearchItem(searchItem!!)
        // Hides every item at first; the right items appear once the list is loaded and the menu
        // state is updated again.
        updateMenuState(0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvProjects.addOnScrollListener(ListScrollListener(this, 2))
        binding.rvProjects.apply {
            this@MyProjectsFragment.adapter = ProjectsAdapter(this@MyProjectsFragment, this).apply {
                onItemClick = { position -> openProject(position) }
                // The long-pressed row is stored in the view model so the rename and delete popup
                // actions know which project to act on.
                onItemLongClick = { position -> vm.selectedPosition = position }
                onSelectionChanged = { count -> updateMenuState(count) }
            }
            this.adapter = this@MyProjectsFragment.adapter
            layoutManager = LinearLayoutManager(requireActivity())
        }
        updateMenuState(0)
        (requireActivity() as MainActivity).showProgress(null, null)
        vm.apply {
            // Loads only on the first view creation; later views reuse the list already held by
            // the view model.
            if (projects == null) {
                projects = MutableLiveData()
                loadProjects()
            }
            projects!!.observe(viewLifecycleOwner) {
                // refreshList runs after the new list is committed, so a query typed during a load
                // is applied once that load finishes.
                adapter.submitList(it) {
                    refreshList(this@MyProjectsFragment)
                }
            }
            // A recreated view always starts unfiltered: any leftover filter is cleared and the
            // full list is reloaded.
            if (filter.isNotEmpty() && "" != filter) {
                filter = ""
                loadProjects()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onBackPressed() {
        // In multi-select, back only leaves selection mode; it does not close the screen.
        if (adapter.multiSelect) {
            adapter.apply {
                selectedCount = 0
                multiSelect = false
                clearSelection()
            }
            updateMenuState(0)
        } else if ((requireActivity() as MainActivity).isBusy()) {
            val activity = requireActivity() as MainActivity
            val message = activity.getString(R.string.please_wait)
            ToastUtils.showToast(64, activity, Toast.makeText(activity, message, Toast.LENGTH_SHORT), Gravity.TOP, 0)
        }
        else {
            (requireActivity() as MainActivity).closeFragment()
        }
    }

    // Applies the current search text as the project filter, or retries once the list stops scrolling
    fun refreshList(fragment: MyProjectsFragment) {
        // While the list scrolls, the query is not applied now; a retry is posted to the list
        // so the typed text is not lost.
        if (fragment.scrolling) {
            fragment.binding.rvProjects.stopScroll()
            fragment.binding.rvProjects.post(ListRefresher(fragment, 12))
            return
        }
        // Example: with query "cat", lastFilter "" and vm.filter "", lastFilter becomes "cat",
        // progress is shown and the list is reloaded with filter "cat"; a second call with "cat"
        // then does nothing.
        if (fragment.searchQuery != fragment.lastFilter) {
            fragment.lastFilter = fragment.searchQuery
            if (fragment.searchQuery != fragment.vm.filter) {
                (fragment.requireActivity() as MainActivity).showProgress(null, null)
                fragment.vm.apply {
                    if (fragment.searchQuery != filter) {
                        filter = fragment.searchQuery
                        loadProjects()
                    }
                }
            }
        }
    }

    override fun onQueryTextChange(newText: String) {
        searchQuery = newText
        refreshList(this)
    }

    override fun onNewIntent(intent: Intent) {
        (requireActivity() as MainActivity).pendingIntent = intent
        // The intent is stored on the activity first, then handled as a back press, so in
        // multi-select this call only exits selection mode.
        onBackPressed()
    }

    /**
     * Rename and delete both read the row stored by the last long press; every item id, known or
     * not, is reported as handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_rename_video -> {
                val items = adapter.items()
                val project = items[vm.selectedPosition]
                val dialog = RenameVideoDialog()
                dialog.showExtension = false
                // A project with a null name throws here.
                dialog.fileName = project.name!!
                dialog.listener = RenameListener(project, 7, this@MyProjectsFragment)
                AppDialogs.showDialogFragment(
                    requireActivity() as MainActivity,
                    dialog,
                    "ProjectName"
                )
                true
            }
            R.id.action_delete_video -> {
                val items = adapter.items()
                val project = items[vm.selectedPosition]
                val prompt = getString(R.string.delete_wildcard, project.name)
                AppDialogs.showDeleteConfirmation(
                    requireActivity() as MainActivity,
                    prompt,
                    ConfirmAction(this, 0)
                )
                true
            }
            else -> true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the activity is busy, every action-bar item, including home, is blocked and only a
        // "please wait" toast is shown.
        if ((requireActivity() as MainActivity).isBusy()) {
            val activity = requireActivity() as MainActivity
            val message = activity.getString(R.string.please_wait)
            ToastUtils.showToast(64, activity, Toast.makeText(activity, message, Toast.LENGTH_SHORT), Gravity.TOP, 0)
            return true
        }
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_enable_multi_select -> {
                adapter.apply {
                    selectedCount = 0
                    multiSelect = true
                    // Rebinds every row so each one can redraw in its multi-select state.
                    notifyItemRangeChanged(0, itemCount)
                }
                updateMenuState(0)
            }
            R.id.action_select_all -> {
                adapter.apply {
                    // Marks each item, sets the count to the list size and rebinds all rows, so
                    // select-all and the menu state agree.
                    items().forEach { it.selected = true }
                    selectedCount = items().size
                    notifyItemRangeChanged(0, items().size)
                }
                updateMenuState(adapter.items().size)
            }
            R.id.action_deselect_all -> {
                adapter.clearSelection()
                updateMenuState(0)
            }
            R.id.action_trash -> {
                AppDialogs.showConfirmation(
                    requireActivity() as MainActivity,
                    null,
                    R.string.delete_selected_projects,
                    null,
                    null,
                    ConfirmAction(this, 1),
                    null,
                    null
                )
            }
        }
        return true
    }

    fun findMenuItem(id: Int) = optionsMenu?.findItem(id)

    /**
     * The selectedCount parameter decides which items are visible, while the title uses the
     * adapter's own count. Every item is hidden first, and only the ones that fit the state are
     * shown again.
     */
    fun updateMenuState(selectedCount: Int) {
        optionsMenu?.let { menu ->
            val iterator = menu.iterator()
            while (iterator.hasNext()) {
                iterator.next().isVisible = false
            }
        }
        // Creates and loads the list if that has not happened yet.
        if (vm.projects == null) {
            vm.projects = MutableLiveData()
            vm.loadProjects()
        }
        // Until the first list has arrived, everything stays hidden.
        val items = vm.projects!!.value ?: return
        if (adapter.multiSelect) {
            val title = getString(R.string.selected_wildcard, adapter.selectedCount)
            (requireActivity() as MainActivity).setTitle(title)
            // An empty list leaves multi-select and recurses once; multiSelect is then false, so
            // the second call takes the normal-mode branch and ends.
            if (items.isEmpty()) {
                adapter.apply {
                    this.selectedCount = 0
                    multiSelect = false
                    clearSelection()
                }
                updateMenuState(0)
            }
            else if (selectedCount > 0 && selectedCount == items.size) {
                findMenuItem(R.id.action_trash)?.isVisible = true
                findMenuItem(R.id.action_deselect_all)?.isVisible = true
            }
            else if (selectedCount > 0) {
                findMenuItem(R.id.action_trash)?.isVisible = true
                findMenuItem(R.id.action_select_all)?.isVisible = true
            }
            else {
                findMenuItem(R.id.action_select_all)?.isVisible = true
            }
        }
        else {
            // Multi-select and search are offered only when there is at least one project.
            val show = items.isNotEmpty()
            findMenuItem(R.id.action_enable_multi_select)?.isVisible = show
            findMenuItem(R.id.action_search)?.isVisible = show
            (requireActivity() as MainActivity).setTitle(R.string.my_projects)
        }
    }

    fun openProject(position: Int) {
        val project = adapter.items()[position]
        val projectsDir = FileUtils.projectsDirectory(requireActivity())
        // Project files are resolved under the projects directory by file name; a null fileName
        // throws here.
        val projectFile = File(projectsDir, project.fileName!!)
        val projectPath = projectFile.absolutePath
        if (projectFile.exists()) {
            // Runs in lifecycleScope, so the coroutine is cancelled when the fragment's lifecycle
            // is destroyed.
            lifecycleScope.launch {
                (requireActivity() as MainActivity).openProject(project, projectPath)
            }
        } else {
            FileUtils.showMessage(requireActivity(), R.string.project_not_found, true)
        }
    }

    suspend fun countMatches(fragment: MyProjectsFragment, name: String): Int {
        var count = 0
        withContext(AppDispatchers.io) {
            // Counts adapter items whose name exactly equals the given name, case-sensitive, on
            // AppDispatchers.io; the result is 0 when none match.
            count = fragment.adapter.items().count { it.name == name }
        }
        return count
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}

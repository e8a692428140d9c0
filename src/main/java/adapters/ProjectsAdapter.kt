/*
 * Binds saved projects to item_project rows, with DiffUtil matching rows by id and redrawing a row
 * only when its name or file name changed. The selection is stored in each Project's selected
 * flag. selectedCount follows that flag and is reported through onSelectionChanged whenever it
 * changes or a new list arrives. The popup's choices go to the fragment as its menu listener.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pellania.db.Project
import com.pellania.fragments.MyProjectsFragment
import com.pellania.imagestovideo.MainActivity
import com.pellania.imagestovideo.R

/**
 * The rows of MyProjectsFragment: a tap opens a project, or marks it in multi-select; a long press
 * offers rename and delete in a popup that the fragment answers.
 */
class ProjectsAdapter(private val fragment: MyProjectsFragment, private val recyclerView: RecyclerView) :
    ListAdapter<Project, ProjectsAdapter.Holder>(SameProject) {
    var onItemClick: (Int) -> Unit = {}
    var onItemLongClick: (Int) -> Unit = {}
    var onSelectionChanged: (Int) -> Unit = {}
    /**
     * Checkbox visibility is set only while binding, so rows must be rebound after this changes
     * for the boxes to appear or vanish.
     */
    var multiSelect = false
    /**
     * Kept in step with the flags: each toggle adds or subtracts one, and every new list recounts
     * it from scratch.
     */
    var selectedCount = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun items(): List<Project> = currentList

    fun clearSelection() {
        // Clears the flag on every project of the current list and rebinds all rows so the boxes
        // uncheck. onSelectionChanged isn't called here.
        currentList.forEach { it.selected = false }
        selectedCount = 0
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val project = getItem(position)
        holder.itemView.findViewById<TextView>(R.id.project_name).text = project.name
        val check = holder.itemView.findViewById<CheckBox>(R.id.project_check)
        check.visibility = if (multiSelect) View.VISIBLE else View.GONE
        check.isChecked = project.selected
        // The listener reads multiSelect when tapped, not when bound, so a mode change takes
        // effect even on rows not yet rebound.
        holder.itemView.setOnClickListener {
            if (multiSelect) {
                // the row's project in the current list (an unchanged row keeps an older list's copy)
                val item = getItem(holder.bindingAdapterPosition)
                item.selected = !item.selected
                // Adds one for a newly marked project and subtracts one for an unmarked one: three
                // marked, then one unmarked, gives 2.
                selectedCount += if (item.selected) 1 else -1
                notifyItemChanged(holder.bindingAdapterPosition)
                onSelectionChanged(selectedCount)
            } else onItemClick(holder.bindingAdapterPosition)
        }
        holder.itemView.setOnLongClickListener { view ->
            onItemLongClick(holder.bindingAdapterPosition)
            val popup = PopupMenu(view.context, view)
            popup.inflate(R.menu.menu_project_options)
            // The long-pressed position reaches the fragment first through onItemLongClick, so the
            // fragment knows which project a rename or delete choice concerns.
            popup.setOnMenuItemClickListener(fragment)
            popup.show()
            // Returning true consumes the long press, so the row's click listener doesn't fire as
            // well.
            true
        }
    }

    // A new list from the database: the selection, the empty message and the busy indicator follow it
    override fun onCurrentListChanged(previousList: List<Project>, currentList: List<Project>) {
        // The selection is recounted from the new list's flags instead of carried over.
        selectedCount = currentList.count { it.selected }
        onSelectionChanged(selectedCount)
        // The empty message is a sibling of the RecyclerView, found through the list's parent
        // view.
        val noItemsMessage = (recyclerView.parent as View).findViewById<View>(R.id.no_items_message)
        noItemsMessage.visibility = if (currentList.isEmpty()) View.VISIBLE else View.GONE
        (fragment.requireActivity() as MainActivity).hideProgress()
    }

    private object SameProject : DiffUtil.ItemCallback<Project>() {
        /**
         * Same id means same row, so a renamed project is redrawn in place rather than removed and
         * inserted.
         */
        override fun areItemsTheSame(oldItem: Project, newItem: Project) = oldItem.id == newItem.id

        /**
         * selected isn't compared, so a change in selection alone never counts as new contents.
         */
        override fun areContentsTheSame(oldItem: Project, newItem: Project) =
            oldItem.name == newItem.name && oldItem.fileName == newItem.fileName
    }
}

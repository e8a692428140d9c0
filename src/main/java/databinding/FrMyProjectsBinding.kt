package databinding

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of layout fr_my_projects (only the list is read; the int is unused).
 */
class FrMyProjectsBinding(
    root: ConstraintLayout,
    layout: ConstraintLayout,
    noItemsMessage: TextView,
    val rvProjects: RecyclerView,
    unused: Int
)

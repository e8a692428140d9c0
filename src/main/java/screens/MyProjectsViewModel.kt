/*
 * Holds the project list for MyProjectsFragment and runs every database change and reload on the
 * IO dispatcher, one task at a time. update runs the given change on the DAO and then posts the
 * filtered projects, so each write is followed by a fresh list. The database opened here is closed
 * when the view model is cleared.
 */
package screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.pellania.db.AppDb
import com.pellania.db.Project
import dao.ProjectDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import utils.AppDispatchers

/**
 * The saved projects of MyProjectsFragment, read and changed off the main thread, one task at a time.
 */
class MyProjectsViewModel(application: Application) : AndroidViewModel(application) {
    val db: AppDb = AppDb.open(application)
    /**
     * SupervisorJob keeps one failed task from cancelling the rest; a parallelism of one stops a
     * write and its reload from overlapping another task.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.io.limitedParallelism(1))
    var projects: MutableLiveData<List<Project>>? = null
    var filter = ""
    var selectedPosition = 0

    /** Posts the projects whose name contains filter. */
    fun loadProjects() = update {}

    /** Changes the database, then posts the projects again. */
    fun update(change: (ProjectDao) -> Unit) {
        // filter is read when update is called, not when the task runs.
        val query = filter
        scope.launch {
            change(db.projectDao)
            projects?.postValue(db.projectDao.getProjects(query))
        }
    }

    override fun onCleared() {
        // Cancelled first, so waiting tasks do not start on the closed database.
        scope.cancel()
        db.close()
    }
}

/*
 * Single holder of the IO dispatcher that MyProjectsViewModel limits to one task at a time.
 */
package utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatchers {
    val io: CoroutineDispatcher = Dispatchers.IO
}

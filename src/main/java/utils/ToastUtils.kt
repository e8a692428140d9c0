/*
 * Places and shows a toast, converting its vertical offset from dp to pixels.
 */
package utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    /** Shows the toast at gravity, x pixels across and y dp down. */
    @JvmStatic
    fun showToast(y: Int, context: Context, toast: Toast, gravity: Int, x: Int) {
        // e.g. y 16 at density 2.0 gives 32 pixels.
        toast.setGravity(gravity, x, (y * context.resources.displayMetrics.density).toInt())
        toast.show()
    }
}

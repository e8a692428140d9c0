/*
 * The open hooks do nothing by default, so a back press closes the screen only when a subclass
 * overrides closeCameraScreen.
 */
package picker

import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/**
 * Parent class of the picker screen: the editor's BaseFragment, with the picker's hooks.
 */
open class BaseFragment : com.pellania.editor.BaseFragment() {

    /** Leaves the screen. */
    open fun closeCameraScreen() {
    }

    /** An intent that arrives while the screen is shown. */
    open fun onStartIntent(intent: Intent) {
    }

    override fun onBackPressed() {
        closeCameraScreen()
    }

    /**
     * registerForActivityResult must run before the fragment is started, so call this during
     * creation and not from a click.
     */
    fun <I, O> registerPicker(callback: ActivityResultCallback<O>, contract: ActivityResultContract<I, O>): ActivityResultLauncher<I> =
        registerForActivityResult(contract, callback)
}

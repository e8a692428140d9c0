/*
 * Two ActivityResultContracts that both hand back the raw result code and intent as an
 * ActivityResult, leaving the caller to read data or clipData.
 */
package contracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * Picks several files of a MIME type (images: "image/" and any subtype) in the system picker.
 */
class MultiPickContract : ActivityResultContract<String, ActivityResult>() {

    override fun createIntent(context: Context, input: String): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType(input).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
}

/**
 * Starts a picker app's intent.
 */
class PickContract : ActivityResultContract<Intent, ActivityResult>() {

    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
}

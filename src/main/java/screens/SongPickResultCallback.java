/*
 * Handles the document picker's result for the Choose Song screen and passes one picked audio uri
 * to the fragment.
 */
package screens;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pellania.fragments.ChooseSongFragment;

import java.util.List;

import utils.PickerUtilsKt;

/**
 * The song document picked on the Choose Song screen (its first one) is added.
 */
public final class SongPickResultCallback implements ActivityResultCallback<ActivityResult>
{
    private final ChooseSongFragment fragment;

    public SongPickResultCallback(ChooseSongFragment fragment, int which)
    {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result)
    {
        // A cancelled pick, or one with no data intent, does nothing.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        List<Uri> uris = PickerUtilsKt.extractUris(result.getData());
        // Only the first uri is added, and an empty list adds nothing.
        if (!uris.isEmpty()) fragment.addSongFromUri(uris.get(0));
    }
}

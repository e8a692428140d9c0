/*
 * Coroutine body that writes a new title into one video's MediaStore row, then hides the progress
 * and asks the current screen to reload, so the new title shows.
 */
package videos;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.pellania.imagestovideo.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import screens.BaseFragment;

/**
 * Gives a video a new title in its MediaStore row, then the screen on view reloads its videos.
 */
public final class RenameVideoTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object>
{
    private final MainActivity activity;
    private final VideoItem video;
    private final String newName;

    public RenameVideoTask(MainActivity activity, VideoItem video, String newName, Continuation<?> completion)
    {
        this.activity = activity;
        this.video = video;
        this.newName = newName;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, newName);
        // The row uri picks exactly one row, so no selection is passed; only the TITLE column is
        // written.
        activity.getContentResolver().update(video.getUri(), values, null, null);
        activity.hideProgress();
        // Only a current screen that is a BaseFragment is refreshed; any other screen is left as
        // it is.
        if (activity.currentFragment instanceof BaseFragment) ((BaseFragment) activity.currentFragment).refreshVideos();
        return Unit.INSTANCE;
    }
}

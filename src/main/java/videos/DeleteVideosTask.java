/*
 * Coroutine body that deletes a list of videos one after another through FileUtils.deleteVideo,
 * then hides the activity's progress indicator; it does not suspend, and it returns Unit when
 * done.
 */
package videos;

import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Deletes videos, their MediaStore rows and files (a video with no row is found by its path).
 */
public final class DeleteVideosTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object>
{
    private final MainActivity activity;
    private final List<VideoItem> videos;

    public DeleteVideosTask(MainActivity activity, boolean withoutRows, List<VideoItem> videos, Continuation<?> completion)
    {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation)
    {
        // Videos are deleted in list order; an empty list only hides the progress.
        for (VideoItem video : videos) FileUtils.deleteVideo(activity, video);
        activity.hideProgress();
        return Unit.INSTANCE;
    }
}

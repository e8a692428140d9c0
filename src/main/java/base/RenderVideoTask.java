/*
 * Runs as a coroutine body. It copies the activity's thumbs into WorkerSettings, enqueues the
 * unique render work and observes its WorkInfo list for the fragment's view lifetime. Each update
 * shows stage progress while the work runs. Once it finishes, the worker's output URI decides
 * between showing the video's thumbnail and going to My Videos.
 */
package base;

import android.net.Uri;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pellania.fragments.VideoRendererFragment;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.RenderSettings;
import com.pellania.imagestovideo.VideoRendererWorker;
import com.pellania.imagestovideo.WorkerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import media.WorkerSettings;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * The render screen's task: hands the project to VideoRendererWorker, starts it through
 * WorkManager (a render already running goes on) and follows it: its stages' progress on the
 * screen, then the video, or My Videos when it was cancelled.
 */
public final class RenderVideoTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object>
{
    private final VideoRendererFragment fragment;

    public RenderVideoTask(VideoRendererFragment fragment, Continuation<?> completion)
    {
        this.fragment = fragment;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation)
    {
        MainActivity activity = (MainActivity) fragment.requireActivity();
        // A new list, so later changes to the activity's thumbs don't reach the segments already
        // handed over.
        WorkerSettings.INSTANCE.setSegments(new ArrayList<>(activity.thumbs));
        WorkManager workManager = WorkManager.getInstance(activity);
        // KEEP leaves work already queued or running under this name in place, so coming back to
        // the screen observes it instead of starting another render.
        workManager.enqueueUniqueWork(WorkerHelper.WORK_NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(VideoRendererWorker.class));
        // Tied to the view's lifecycle, so updates stop when the view is destroyed.
        workManager.getWorkInfosForUniqueWorkLiveData(WorkerHelper.WORK_NAME).observe(fragment.getViewLifecycleOwner(), infos -> show(activity, infos));
        return Unit.INSTANCE;
    }

    private void show(MainActivity activity, List<WorkInfo> infos)
    {
        // The list is empty until work exists under this name.
        if (infos.isEmpty()) return;
        activity.hideProgress();
        // The last info in the list is the one shown.
        WorkInfo info = infos.get(infos.size() - 1);
        if (info.getState() == WorkInfo.State.RUNNING)
        {
            // the worker's stages: 0 images (the frames done), 1 audio and 2 video (percent)
            Data progress = info.getProgress();
            int stage = progress.getInt("work_progress_type", 0);
            int value = progress.getInt("work_progress", 0);
            // The image stage reports frames done, turned here into percent: 30 of 120 frames
            // gives 30*100/120 = 25. Max(1, …) keeps a zero frame count from dividing by zero. The
            // other stages already report percent.
            int percent = stage == 0 ? value * 100 / Math.max(1, RenderSettings.frameCount) : value;
            int[] titles = {R.string.processing_images, R.string.processing_audio, R.string.creating_video};
            // Stage 1 shows as "2/3: " followed by the audio title.
            String title = String.format(Locale.getDefault(), "%d/3: %s", stage + 1, activity.getString(titles[stage]));
            // Only the image stage shows a frame count, such as 30/120.
            String frames = stage == 0 ? value + "/" + RenderSettings.frameCount : "";
            fragment.updateProgress(title, percent, percent + "%", frames);
        }
        else if (info.getState().isFinished())
        {
            // A null URI sends the screen to My Videos instead of showing a video.
            Uri uri = VideoRendererWorker.Companion.getOutputUri();
            if (uri == null)
            {
                fragment.onNavigate(R.id.destination_my_videos);
                return;
            }
            // Stores 2 under "rs" before the thumbnail is shown.
            FileUtils.putIntPref(activity, "rs", 2);
            fragment.showThumbnail(uri);
        }
    }
}

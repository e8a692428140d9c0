/*
 * A coroutine body written as a Function2. invoke starts a MediaFileCopier copy of the URI and
 * returns Unit at once, so the coroutine ends before the copy does, and the listener does the
 * rest.
 */
package screens;

import android.net.Uri;

import com.pellania.fragments.ChooseSongFragment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MediaFileCopier;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * A song picked as a document: MediaFileCopier gives its file (a copy in the app's storage when it
 * has no path), which becomes the soundtrack, and the screen closes.
 */
public final class AddSongTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object>
{
    private final ChooseSongFragment fragment;
    private final Uri uri;

    public AddSongTask(ChooseSongFragment fragment, Uri uri, Continuation<?> completion)
    {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation)
    {
        final MainActivity activity = (MainActivity) fragment.requireActivity();
        MediaFileCopier copier = new MediaFileCopier(activity);
        // The listener is set before the task starts, so no callback is missed.
        copier.listener = new MediaFileCopier.CopyCallback()
        {
            @Override
            public void onFinished(String path)
            {
                activity.hideProgress();
                // A null path shows the error and keeps the screen open.
                if (path == null)
                {
                    activity.showError();
                    return;
                }
                ChooseSongCallback.setSong(activity, "file://" + path);
                activity.closeFragment();
            }

            @Override
            public void onProgress(int progress)
            {
            }

            @Override
            public void onCancelled()
            {
                // Cancelling only hides the progress; the screen stays open.
                activity.hideProgress();
            }
        };
        new MediaFileCopier.CopyTask(copier).execute(uri);
        return Unit.INSTANCE;
    }
}

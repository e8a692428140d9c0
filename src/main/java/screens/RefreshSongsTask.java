/*
 * Coroutine body that reloads the Choose Song list: it shows the progress indicator and asks the
 * view model to query again, returning at once without suspending.
 */
package screens;

import com.pellania.fragments.ChooseSongFragment;
import com.pellania.imagestovideo.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Reads the songs again (back from another app, they may have changed).
 */
public final class RefreshSongsTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object>
{
    private final ChooseSongFragment fragment;

    public RefreshSongsTask(ChooseSongFragment fragment, Continuation<?> completion)
    {
        this.fragment = fragment;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation)
    {
        ((MainActivity) fragment.requireActivity()).showProgress(null, null);
        // The progress is hidden by ChooseSongCallback.invoke when the new list arrives.
        fragment.viewModel.loadSongs();
        return Unit.INSTANCE;
    }
}

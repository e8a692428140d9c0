/*
 * Puts each activity result into the view model's resultLiveData with setValue, so its observers
 * receive it. setValue requires the main thread, where activity result callbacks are delivered.
 */
package callback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pellania.fragments.MyVideosFragment;

/**
 * The user's answer to a system request of the other-version My Videos screen; its view model
 * holds it until the screen handles it.
 */
public final class RequestResultCallback implements ActivityResultCallback<ActivityResult>
{
    private final MyVideosFragment fragment;

    public RequestResultCallback(MyVideosFragment fragment, int which)
    {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result)
    {
        fragment.viewModel.resultLiveData.setValue(result);
    }
}

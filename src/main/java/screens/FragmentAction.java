/*
 * Deferred confirmation action for MyVideosFragment: which 0 processes the selected videos, and
 * any other value deletes the single row at selectedPosition and reloads the list.
 */
package screens;

import com.pellania.fragments.MyVideosFragment;
import com.pellania.imagestovideo.FileUtils;

/**
 * The other-version My Videos screen's answers to "delete?" (before Android 11): 0 the selected
 * videos, 1 the video whose menu was opened.
 */
public final class FragmentAction implements Runnable
{
    private final MyVideosFragment fragment;
    private final int which;

    public FragmentAction(MyVideosFragment fragment, int which)
    {
        this.fragment = fragment;
        this.which = which;
    }

    @Override
    public void run()
    {
        if (which == 0)
        {
            fragment.processSelectedVideos();
            return;
        }
        // selectedPosition must still index the adapter's items when this runs.
        FileUtils.deleteVideo(fragment.requireActivity(), fragment.adapter.getItems().get(fragment.selectedPosition));
        fragment.refreshVideos();
    }
}

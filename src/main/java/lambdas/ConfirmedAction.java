/*
 * A Runnable holding the videos, the fragment whose activity serves as context, and the
 * PendingAction to run afterwards.
 */
package lambdas;

import com.pellania.fragments.MyVideosFragment;
import com.pellania.imagestovideo.FileUtils;

import java.util.List;

import actions.PendingAction;
import videos.VideoItem;

/**
 * "Yes" to deleting selected videos that have no MediaStore row: their files go, then the others'
 * delete request runs.
 */
public final class ConfirmedAction implements Runnable
{
    private final List<VideoItem> videos;
    private final MyVideosFragment fragment;
    private final PendingAction next;

    public ConfirmedAction(List<VideoItem> videos, MyVideosFragment fragment, PendingAction next, int which)
    {
        this.videos = videos;
        this.fragment = fragment;
        this.next = next;
    }

    @Override
    public void run()
    {
        // Each deleteVideo call returns before next is invoked, so the follow-up runs after the
        // whole list; requireActivity throws if the fragment has left its activity by then.
        for (VideoItem video : videos) FileUtils.deleteVideo(fragment.requireActivity(), video);
        next.invoke();
    }
}

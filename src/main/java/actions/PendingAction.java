/*
 * Gathers the URI of every listed video and passes the list to the fragment's view model for
 * deletion. A list with no videos never reaches deleteVideos; the fragment only reloads.
 */
package actions;

import android.net.Uri;

import com.pellania.fragments.MyVideosFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import videos.VideoItem;

/**
 * Deletes the listed videos through the system's delete request (Android 11+), or only reloads
 * when there are none.
 */
public final class PendingAction implements Function0<Unit>
{
    private final List<VideoItem> videos;
    private final MyVideosFragment fragment;

    public PendingAction(List<VideoItem> videos, int which, MyVideosFragment fragment)
    {
        this.videos = videos;
        this.fragment = fragment;
    }

    @Override
    public Unit invoke()
    {
        ArrayList<Uri> uris = new ArrayList<>();
        for (VideoItem video : videos) uris.add(video.getUri());
        // The empty check is made on the URIs gathered, so no delete is asked for zero items.
        if (uris.isEmpty()) fragment.refreshVideos();
        else fragment.viewModel.deleteVideos(uris);
        return Unit.INSTANCE;
    }
}

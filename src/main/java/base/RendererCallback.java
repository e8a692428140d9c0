/*
 * Records the cancel in preferences and in the worker's companion flags.
 */
package base;

import com.pellania.fragments.VideoRendererFragment;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.VideoRendererWorker;

/**
 * The render screen's cancel question answered "yes": the render state becomes 3 (cancelled) and
 * the worker, its pause ended, stops at its next frame or stage and publishes nothing.
 */
public final class RendererCallback implements Runnable
{
    private final VideoRendererFragment fragment;

    public RendererCallback(VideoRendererFragment fragment, int which)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        FileUtils.putIntPref(fragment.requireContext(), "rs", 3);
        // Cancelled is set before the pause is lifted, so a worker released from its pause already
        // sees the cancel.
        VideoRendererWorker.Companion.setCancelled(true);
        VideoRendererWorker.Companion.setPaused(false);
    }
}

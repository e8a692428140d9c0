/*
 * onDismiss is the same Runnable as onNo, so both only clear VideoRendererWorker's paused flag.
 */
package base;

import com.pellania.imagestovideo.VideoRendererWorker;

/**
 * The render screen's cancel question, answered "no" or closed: the paused render goes on.
 */
public final class DialogActions
{
    public static final Runnable onNo = () -> VideoRendererWorker.Companion.setPaused(false);
    public static final Runnable onDismiss = onNo;
}

/*
 * Deletes leftover segments only once no render work is pending or running.
 */
package com.pellania.imagestovideo;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

/**
 * Keeps the render worker's files in step with WorkManager.
 */
public final class WorkerHelper
{
    /** The name VideoRendererWorker's work is enqueued under. */
    public static final String WORK_NAME = "render_video";

    /**
     * While no render work runs, the segments of an earlier render and their record ("ccf") go,
     * so that the next render encodes its own project.
     */
    public static void refresh(Context context)
    {
        try
        {
            // get() blocks the calling thread until WorkManager has answered.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(WORK_NAME).get())
            {
                // One unfinished work item is enough to keep the files. No work at all, or only
                // finished work, leads to the cleanup.
                if (!info.getState().isFinished()) return;
            }
        }
        catch (Exception e)
        {
            // When the state cannot be read, the files are kept.
            return;
        }
        TempStorage.INSTANCE.cleanUp(context);
    }
}

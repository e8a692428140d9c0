/*
 * Handles the answer to the single-video delete confirmation. On OK it asks for write-storage
 * permission and either removes the video at the fragment's selectedPosition or, if permission is
 * not granted, keeps it in pendingVideo. OK and cancel both dismiss the activity's confirmDialog
 * and clear that reference.
 */
package com.pellania.editor;

import android.Manifest;

import com.pellania.dialogs.DialogCallbacks;

final class DeleteConfirmCallback implements DialogCallbacks {
    final VideoListFragment fragment;

    DeleteConfirmCallback(VideoListFragment f) {
        fragment = f;
    }

    @Override
    public final void onOk() {
            boolean permOk = fragment.activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 80);
            if (!permOk)
                fragment.pendingVideo = fragment.videos.get(fragment.selectedPosition);
            else
                fragment.removeVideo(fragment.videos.get(fragment.selectedPosition));
            fragment.activity.confirmDialog.dismiss();
            fragment.activity.confirmDialog = null;
    }

    @Override
    public final void onCancel() {
            fragment.activity.confirmDialog.dismiss();
            fragment.activity.confirmDialog = null;
    }

    @Override
    public final void onDismiss() {
    }


}

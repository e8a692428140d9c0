/*
 * Receives the rename dialog's result for the video at the fragment's selectedPosition. Both paths
 * first hide the soft keyboard if it is shown and close the dialog. With a new name, it renames at
 * once when write permission is granted; otherwise it stores the video and name in pendingVideo
 * and pendingName.
 */
package com.pellania.editor;

import android.Manifest;

import com.pellania.dialogs.RenameVideoDialog;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.VideoItem;

final class RenameCallback implements RenameVideoDialog.RenameListener {
    final VideoListFragment fragment;

    RenameCallback(VideoListFragment f) {
        fragment = f;
    }

    @Override
    public final void onNameEntered(String newName) {
        if (fragment.activity.keyboardShown)
            FileUtils.toggleKeyboard(fragment.activity);
        fragment.activity.closeDialog();
        VideoItem video = fragment.videos.get(fragment.selectedPosition);
        boolean permOk = fragment.activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 90);
        if (!permOk) {
            fragment.pendingVideo = video;
            fragment.pendingName = newName;
            return;
        }
        fragment.renameVideo(newName, video);
    }

    @Override
    public final void onCancel() {
        if (fragment.activity.keyboardShown)
            FileUtils.toggleKeyboard(fragment.activity);
        fragment.activity.closeDialog();
    }
}

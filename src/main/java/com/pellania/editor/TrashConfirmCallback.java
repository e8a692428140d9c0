/*
 * Handles the confirmation for deleting every multi-selected video. OK runs the fragment's
 * deleteSelected; OK, cancel and dismiss all leave the activity's confirmDialog null, and the
 * first two dismiss it first.
 */
package com.pellania.editor;

import com.pellania.dialogs.DialogCallbacks;

final class TrashConfirmCallback implements DialogCallbacks {
    final VideoListFragment fragment;

    TrashConfirmCallback(VideoListFragment f) {
        fragment = f;
    }

    @Override
    public final void onOk() {
            fragment.deleteSelected();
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
        fragment.activity.confirmDialog = null;
    }


}

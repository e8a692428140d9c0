/*
 * Routes MyVideosFragment events, chosen by which, to the adapter, view model and activity. A row
 * tap plays a video. A long press toggles selection and keeps selectedCount and the toolbar in
 * step. A loaded list resets the selection. The delete pair launches the system request held in
 * requestLiveData and reloads when resultLiveData reports success. The rename dialog's callbacks
 * store the name and video before renaming.
 */
package screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.pellania.dialogs.RenameVideoDialog;
import com.pellania.fragments.MyVideosFragment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import videos.VideoItem;

/**
 * The other-version My Videos screen's callbacks, told apart by which: 0 a row tapped (play),
 * 1 a row long-pressed (select), 2 the videos loaded, 3 a system request to confirm, 4 its answer,
 * 5 the rename dialog's new name.
 */
public final class FragmentCallback implements Function1<Object, Unit>, RenameVideoDialog.RenameListener
{
    private final MyVideosFragment fragment;
    private final int which;

    public FragmentCallback(MyVideosFragment fragment, int which)
    {
        this.fragment = fragment;
        this.which = which;
    }

    @Override
    public Unit invoke(Object value)
    {
        MainActivity activity = (MainActivity) fragment.requireActivity();
        switch (which)
        {
            case 0:
            {
                // value is the tapped row's adapter position; the video opens by its content uri
                // in any app that plays video.
                Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(fragment.adapter.getItems().get((Integer) value).getUri(), "video/*");
                try
                {
                    activity.startActivity(play);
                }
                catch (ActivityNotFoundException e)
                {
                    // With no player installed, a toast is shown instead of the activity failing
                    // to start.
                    activity.showToast(activity.getString(R.string.player_not_found));
                }
                break;
            }
            case 1:
            {
                // The first long press enters selection mode with a zero count.
                if (!fragment.adapter.selectionMode)
                {
                    fragment.adapter.selectionMode = true;
                    fragment.adapter.selectedCount = 0;
                }
                VideoItem video = fragment.adapter.getItems().get((Integer) value);
                video.selected = !video.selected;
                // The count follows each toggle: selecting two rows gives 2, and long-pressing one
                // of them again gives 1.
                fragment.adapter.selectedCount += video.selected ? 1 : -1;
                // Every row is redrawn, not just the pressed one.
                fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.getItemCount());
                fragment.updateToolbar(fragment.adapter.selectedCount);
                break;
            }
            case 2:
                // A new list drops any selection, so the count and toolbar go back to zero.
                fragment.adapter.selectedCount = 0;
                fragment.adapter.setItems((ArrayList<VideoItem>) value);
                fragment.binding.noItemsMessage.setVisibility(((ArrayList<?>) value).isEmpty() ? View.VISIBLE : View.GONE);
                activity.hideProgress();
                fragment.updateToolbar(0);
                break;
            case 3:
                // a request is launched once; a new view observing the old value skips it
                if (value == null) break;
                // Clearing the value notifies observers again with null, which the check above
                // turns away, before the request is launched.
                fragment.viewModel.requestLiveData.setValue(null);
                fragment.activityResultLauncher.launch(new IntentSenderRequest.Builder((IntentSender) value).build());
                break;
            case 4:
                if (value == null) break;
                fragment.viewModel.resultLiveData.setValue(null);
                // Only a confirmed request reloads; a refusal leaves the list as it was.
                if (((ActivityResult) value).getResultCode() == Activity.RESULT_OK) fragment.refreshVideos();
                break;
            default:
                break;
        }
        return Unit.INSTANCE;
    }

    /** The rename: kept in the view model for a retry once the permission is granted. */
    @Override
    public void onNameEntered(String name)
    {
        ((MainActivity) fragment.requireActivity()).closeDialog();
        fragment.viewModel.renameName = name;
        // The video is taken from selectedPosition at the moment the name is entered.
        fragment.viewModel.renameVideo = fragment.adapter.getItems().get(fragment.selectedPosition);
        fragment.renameVideo(name, fragment.viewModel.renameVideo);
    }

    @Override
    public void onCancel()
    {
        ((MainActivity) fragment.requireActivity()).closeDialog();
    }
}

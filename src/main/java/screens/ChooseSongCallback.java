/*
 * Handles the Choose Song screen's events: list taps and preview buttons, the loaded song list,
 * and the filter dialog's choice. A chosen song replaces the activity's audioSources through
 * setSong, and the screen then closes. A filter choice becomes a code in activity.songFilter, is
 * copied to the view model and starts a reload. The reload's result comes back through invoke,
 * which fills the adapter and hides the progress that onFilterSelected showed. Every method
 * reaches the adapter, binding and view model through the fragment, so the fragment must be
 * attached to its activity when any of them runs.
 */
package screens;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.pellania.dialogs.FilterSongsDialog;
import com.pellania.fragments.ChooseSongFragment;
import com.pellania.imagestovideo.FileEntry;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.JNI;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.SongItem;
import com.pellania.thumbs.SongListAdapter;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Choose Song screen's callbacks, one method each (which: 0 the song list's taps,
 * a song chosen or previewed with its button; 2 the songs loaded; 3 the song filter's choice).
 */
public final class ChooseSongCallback implements SongListAdapter.SongClickListener, Function1<Object, Unit>, FilterSongsDialog.FilterSongsListener
{
    /** The filter dialog's buttons for the codes 0 to 5; any other is 6, all. */
    private static final int[] FILTERS = {R.id.filter_show_ringtone, R.id.filter_show_music, R.id.filter_show_alarm,
            R.id.filter_show_notification, R.id.filter_show_mp3, R.id.filter_show_m4a};

    private final ChooseSongFragment fragment;

    public ChooseSongCallback(ChooseSongFragment fragment, int which)
    {
        this.fragment = fragment;
    }

    /** The song becomes the soundtrack, the one source, as the program's song list does it. */
    public static void setSong(MainActivity activity, String path)
    {
        ArrayList<FileEntry> sources = activity.audioSources;
        // The first entry is the current soundtrack; an empty list means there is none, so nothing
        // is released further down.
        String previous = sources.isEmpty() ? null : sources.get(0).path;
        // Choosing the song that is already set keeps its player and native resource as they are.
        if (path.equals(previous)) return;
        sources.clear();
        sources.add(new FileEntry(path));
        // The player held for the old song is released and cleared before that song's resource
        // goes.
        if (activity.soundPlayer != null)
        {
            activity.soundPlayer.release();
            activity.soundPlayer = null;
        }
        // The old path's native resource is freed only after the list already points at the new
        // song.
        if (previous != null) JNI.releaseResource(previous);
    }

    @Override
    public void onSelect(int position)
    {
        MainActivity activity = (MainActivity) fragment.requireActivity();
        // position indexes the adapter's current list, which invoke replaces on every load.
        SongItem song = fragment.adapter.songs.get(position);
        setSong(activity, FileUtils.getAudioPath(activity, song.id, song.external));
        activity.closeFragment();
    }

    @Override
    public void onPreview(int position)
    {
        MainActivity activity = (MainActivity) fragment.requireActivity();
        SongItem song = fragment.adapter.songs.get(position);
        Uri collection = song.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.withAppendedPath(collection, "" + song.id), "audio/*"));
        }
        catch (Exception e)
        {
            // Any failure to start a player, such as no app handling audio, shows the generic
            // error instead of ending the app.
            activity.showError();
        }
        // back from the player, the list is read again
        activity.externalPlayerOpened = true;
    }

    /** The songs loaded. */
    @Override
    public Unit invoke(Object songs)
    {
        // The list posted by ChooseSongViewModel.loadSongs; the cast is unchecked, so only that
        // view model's LiveData should call this.
        fragment.adapter.songs = (ArrayList<SongItem>) songs;
        fragment.adapter.notifyDataSetChanged();
        // The empty message shows only when the load found nothing.
        fragment.binding.noAudiosMessage.setVisibility(fragment.adapter.songs.isEmpty() ? View.VISIBLE : View.GONE);
        ((MainActivity) fragment.requireActivity()).hideProgress();
        return Unit.INSTANCE;
    }

    @Override
    public void onFilterSelected(int checkedId)
    {
        MainActivity activity = (MainActivity) fragment.requireActivity();
        // 6, all, is the default. The loop overwrites it only when checkedId is one of FILTERS,
        // and the index becomes the code, so filter_show_alarm at index 2 gives 2. An unknown id
        // lists every song.
        activity.songFilter = 6;
        for (int i = 0; i < FILTERS.length; i++) if (FILTERS[i] == checkedId) activity.songFilter = i;
        // The dialog closes before the reload starts.
        onCancel();
        // The view model reads its own copy of the code, so the copy is set before loadSongs
        // builds the query.
        fragment.viewModel.songFilter = activity.songFilter;
        // The progress shown here is hidden by invoke when the songs arrive.
        activity.showProgress(null, null);
        fragment.viewModel.loadSongs();
    }

    @Override
    public void onCancel()
    {
        ((DialogFragment) fragment.requireActivity().getSupportFragmentManager().findFragmentByTag("FilterSongs")).dismiss();
    }
}

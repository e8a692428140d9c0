/*
 * Fills one shared song list from two MediaStore cursor loaders, id 1 for external storage and id
 * 2 for internal storage, and shows it through a RecyclerView adapter that holds the same list.
 * onCreateLoader builds the query from the current search text or, when that is empty, from
 * activity.songFilter. onLoadFinished swaps in each loader's rows, keeps external rows first, and
 * refreshes the adapter once both loads have arrived. A tap on a row, or a file copied in from the
 * document picker, ends in setSelectedFile and a return to the back fragment.
 */
package com.pellania.editor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.SearchView;

import com.pellania.dialogs.FilterSongsDialog;
import com.pellania.dialogs.ProgressDialog;
import com.pellania.imagestovideo.FileEntry;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.JNI;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MediaFileCopier;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.SongItem;
import com.pellania.thumbs.SongListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists device audio from two loaders and lets the user preview or pick a track, or open one
 * through the document picker. A pick becomes the single entry of activity.audioSources.
 */
public final class SongChooserFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * Every column read with getColumnIndexOrThrow in onLoadFinished must appear in both
     * projections, or loading throws.
     */
    private static final String[] internalProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION
    };

    /**
     * Used for every loader id other than 2, against the external audio table.
     */
    private static final String[] externalProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION
    };

    /**
     * Assigned in onActivityCreated and used by the list, loader and result callbacks.
     */
    MainActivity activity;
    View rootView;
    RecyclerView recyclerView;
    /**
     * Created in onActivityCreated and given the songs list itself, so every change to songs needs
     * a matching notify call on it.
     */
    SongListAdapter adapter;
    /**
     * Counts finished loads. The adapter is refreshed at each load from the second on, and
     * reloadSongs resets it.
     */
    private int loadCount = 0;
    /**
     * True while the list is in any scroll state other than idle, as reported by the scroll
     * listener. onBackPressed and reloadSongs wait while it is set.
     */
    private boolean scrolling = false;
    /**
     * Latest text from setSearchText, read by onCreateLoader when it builds the selection; reset
     * to empty in onActivityCreated.
     */
    String searchQuery = "";
    /**
     * The query the loaders were last restarted with. reloadSongs compares it with searchQuery and
     * skips the restart when the two are equal.
     */
    public String appliedQuery = "";
    /**
     * Set in onCreateOptionsMenu so onSelect can collapse the search action view; null until the
     * menu exists.
     */
    Menu menu = null;

    /**
     * Shared by reference with the adapter, and each entry is tagged as external or internal by
     * its source. onLoadFinished merges rows into it and reloadSongs clears it inside synchronized
     * blocks.
     */
    public final ArrayList<SongItem> songs = new ArrayList<>();

    /**
     * Replaces only the rows that came from this loader's source and leaves the other source's
     * rows in place, so the two loaders may finish in either order.
     */
    @Override
    public final void onLoadFinished(Loader loader,
                        Object data) {
        Cursor cursor = (Cursor) data;

        synchronized (songs) {
            loadCount++;
            String name;
            String artist;
            String album;
            boolean isRingtone, song, alarm, notification;
            long id;
            boolean isExternal;
            SongItem item;
            ArrayList<SongItem> tempList = new ArrayList<>();
            // Id 1 marks the rows as external; id 2 gives internal ones.
            isExternal = loader.getId() == 1;
            // Walks backwards so that each removal only shifts entries that have already been
            // visited.
            for (int i = songs.size() - 1; i >= 0; i--) {
                if (songs.get(i).external == isExternal) songs.remove(i);
            }
            // With a null cursor, this source's old rows are still dropped and no new rows are
            // added.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    artist = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    album = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    // The flag columns are read as integers, and any positive value counts as
                    // true.
                    isRingtone = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) > 0;
                    song = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) > 0;
                    alarm = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0;
                    notification = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0;
                    id = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    item = new SongItem(name, artist, album, isRingtone, song,
                            alarm, notification, id, isExternal);
                    tempList.add(item);
                }
                // External songs go before the internal ones
                if (isExternal) {
                    // tempList is reused as the merged list. For example, with internal rows [a,
                    // b] already present and external rows [x] loaded, it becomes [x, a, b] and is
                    // copied back into songs, which keeps the same list object the adapter holds.
                    if (songs.isEmpty()) {
                        songs.addAll(tempList);
                    } else {
                        tempList.addAll(songs);
                        songs.clear();
                        songs.addAll(tempList);
                    }
                } else {
                    // Internal rows are appended, so they land after any external rows already
                    // present.
                    songs.addAll(tempList);
                }
            }
        }

        // Both loaders have finished
        if (loadCount >= 2) {
            // The loading panel is hidden only once some rows exist; with zero results it stays
            // visible.
            if (songs.size() > 0 && rootView.findViewById(R.id.loadingPanel).getVisibility()
                    == View.VISIBLE) {
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
            // This refresh runs outside the synchronized block. The list is emptied and announced
            // as changed, then refilled and announced as one insertion covering positions 0 to
            // size - 1.
            ArrayList<SongItem> tempList = new ArrayList<>(songs);
            songs.clear();
            adapter.notifyDataSetChanged();
            songs.addAll(tempList);
            adapter.notifyItemRangeInserted(0, songs.size());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fr_choose_song, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view and activity references are taken here, once the view exists and the fragment
        // is attached.
        rootView = getView();
        activity = (MainActivity) getActivity();
        setupActionBar();
        // Cleared each time the view is created; onSelect sets it when a row is picked.
        activity.songChosen = false;
        menu = null;
        searchQuery = "";
        recyclerView = rootView
                .findViewById(R.id.recycler_view);
        // Only idle versus non-idle is recorded; onScrolled just calls through to the superclass.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);

                switch (state) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    default:
                        scrolling = true;
                        break;
                }
            }
        });
        // The adapter gets a reference to the songs list, not a copy, so loader results show up
        // through it.
        adapter = new SongListAdapter(activity, recyclerView);
        adapter.songs = songs;
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false));

        // Intent.ACTION_OPEN_DOCUMENT needs API level 19, so below that level the button that
        // sends it is hidden.
        if (Build.VERSION.SDK_INT < 19) {
            rootView.findViewById(R.id.fab_open_fab).setVisibility(View.GONE);
        } else {
            // Plays the press and release animations. Returning false leaves the event unconsumed,
            // so the click listener still fires.
            View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent ev) {
                    final int action = ev.getActionMasked();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            activity.animatePress(view);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            activity.animateUnpress(view);
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            };

            rootView.findViewById(R.id.fab_open_fab).setOnTouchListener(myOnTouchListener);

            rootView.findViewById(R.id.fab_open_fab).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("audio/*");
                                try {
                                    // Request code 3 is matched in onActivityResult to handle
                                    // the picked file.
                                    startActivityForResult(intent, 3);
                                } catch (Exception ex) {
                                    // A failure to start the picker, such as no app handling the
                                    // intent, is reported through showError.
                                    ex.printStackTrace();
                                    activity.showError();
                                }
                            }
                        }
                    }
            );
        }

        adapter.clickListener = new SongListAdapter.SongClickListener() {
            @Override
            public void onPreview(int position) {
                // Builds a content URI from the row's source table and id and opens it with any
                // audio viewer. For example, an external row with id 42 gives the external audio
                // content URI followed by /42.
                SongItem songItem = songs.get(position);
                Uri contentUri;
                if (songItem.external) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                }
                contentUri = Uri.withAppendedPath(contentUri, "" + songItem.id);
                Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                mediaIntent.setDataAndType(contentUri, "audio/*");
                try {
                    activity.startActivity(mediaIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    activity.showError();
                }
                // Set whether or not the player started. onResume clears it 500 ms later.
                activity.externalPlayerOpened = true;
            }

            @Override
            public void onSelect(int position) {
                // If the activity reports the keyboard as shown, it is toggled off and the flag is
                // cleared before leaving.
                if (activity.keyboardShown) {
                    FileUtils.toggleKeyboard(activity);
                    activity.keyboardShown = false;
                }
                activity.songChosen = true;

                // When the menu exists, the search action view is collapsed before the fragment is
                // replaced.
                if (menu != null) {
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    if (searchItem != null) {
                        SearchView searchView = (SearchView)
                                searchItem.getActionView();
                        String auxQuery = searchView.getQuery().toString();
                        if (!auxQuery.isEmpty()) {
                            activity.songChosen = true;
                        }
                        searchItem.collapseActionView();
                    }
                }
                // FileUtils.getAudioPath turns the row's id and source into the path that is
                // stored as the chosen audio.
                setSelectedFile(FileUtils.getAudioPath(activity,
                        songs.get(position).id, songs.get(position).external));
                activity.showFragment(getBackFragment());
            }
        };
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        activity.updateActionBar();
        // Stays visible until onLoadFinished has seen both loads and at least one row.
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // onCreateLoader maps id 2 to internal storage and any other id to external storage.
        activity.getSupportLoaderManager().initLoader(1, null, this);
        activity.getSupportLoaderManager().initLoader(2, null, this);
    }

    /**
     * Empties the shared list and destroys both loaders, so the next view starts from an empty
     * list and fresh queries.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        songs.clear();
        activity.getSupportLoaderManager().destroyLoader(1);
        activity.getSupportLoaderManager().destroyLoader(2);
    }

    /**
     * Nothing is released here; songs keeps its rows until a later load, reloadSongs or
     * onDestroyView.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
    }

    // Loader 1 reads external storage, loader 2 internal storage
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri;
        String[] projection;

        if (id == 2) {
            projection = internalProjection;
            contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        } else {
            projection = externalProjection;
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        String selection;
        List<String> selectionArgsList = new ArrayList<>();

        // A non-empty search overrides the filter and matches title, artist or album. For example,
        // the search Rain binds %rain% to all three placeholders.
        if (searchQuery != null && searchQuery.length() > 0) {
            String query = "%" + searchQuery.toLowerCase() + "%";
            selection = "((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))";
            selectionArgsList.add(query);
            selectionArgsList.add(query);
            selectionArgsList.add(query);
        } else if (activity.songFilter == 4) {
            selection = "(_DATA LIKE ?)";
            selectionArgsList.add("%mp3");
        } else if (activity.songFilter == 5) {
            selection = "(_DATA LIKE ?)";
            selectionArgsList.add("%m4a");
        } else if (activity.songFilter == 6) {
            selection = "(_DATA NOT LIKE ?)";
            selectionArgsList.add("%espeak-data/scratch%");
        } else if (activity.songFilter == 1) {
            selection = "(IS_MUSIC == 1)";
        } else if (activity.songFilter == 0) {
            selection = "(IS_RINGTONE == 1)";
        } else if (activity.songFilter == 3) {
            selection = "(IS_NOTIFICATION == 1)";
        } else if (activity.songFilter == 2) {
            selection = "(IS_ALARM == 1)";
        } else {
            selection = "(_DATA NOT LIKE ?)";
            selectionArgsList.add("%espeak-data/scratch%");
        }
        // Left empty for the flag filters, whose selections have no placeholders.
        final String[] selectionArgs = selectionArgsList.toArray(
                new String[selectionArgsList.size()]);

        // Each loader sorts by title on its own, so the merged list holds sorted external titles
        // followed by sorted internal titles.
        return new CursorLoader(activity, contentUri, projection, selection,
                selectionArgs, MediaStore.Audio.Media.TITLE + " ASC");
    }

    @Override
    public final void onBackPressed() {
        // While the list scrolls, it is stopped and this same method is posted to run again on the
        // view's message queue. This repeats for as long as the scroll listener has not recorded
        // the idle state.
        if (scrolling) {
            recyclerView.stopScroll();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
            return;
        }
        activity.showFragment(getBackFragment());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Saved for onSelect, which looks up the search item through it.
        this.menu = menu;
        inflater.inflate(R.menu.action_bar_choose_song, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        activity.setupSearchItem(searchItem);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item id, whether or not it is handled.
        int idSel = item.getItemId();
        if (idSel == R.id.action_filter_songs) {
            // The dialog opens on the current filter and is stored on the activity; the activity's
            // SongFilterListener receives the choice.
            FilterSongsDialog filterDialog = new FilterSongsDialog();
            filterDialog.setCancelable(true);
            filterDialog.selectedFilter = activity.songFilter;
            filterDialog.listener = new MainActivity.SongFilterListener(activity);
            filterDialog.show(activity.getSupportFragmentManager(), "FilterSongs");
            activity.filterSongsDialog = filterDialog;
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (getView() != null) {
            // Clears the flag set by onPreview half a second after onResume runs.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.externalPlayerOpened = false;
                }
            }, 500);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                        Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only a successful result with request code 3, the picker request, is handled.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (requestCode == 3) {
                if (Build.VERSION.SDK_INT >= 19) {
                    // Clip data is read first and every item's URI is collected; otherwise the
                    // single data URI is used. Only the first URI is copied.
                    if (resultData.getClipData() != null) {
                        android.content.ClipData clipData = resultData.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            android.content.ClipData.Item item = clipData.getItemAt(i);
                            uris.add(item.getUri());
                        }

                    } else if (resultData.getData() != null) {
                        uris.add(resultData.getData());
                    }
                }
                Uri uri = uris.get(0);
                String loadingText = activity.getString(R.string.loading);
                String cancelText = activity.getString(R.string.cancel);
                MainActivity.CopyCancelListener cancelListener = new MainActivity.CopyCancelListener(activity);
                // A progress dialog that cannot be cancelled is stored on the activity while the
                // copy runs. Its cancel button goes to MainActivity.CopyCancelListener, and
                // maxProgress 100 matches the percentages shown by onProgress.
                activity.progressDialog = null;
                activity.progressDialog = new ProgressDialog();
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.maxProgress = 100;
                activity.progressDialog.topText = loadingText;
                activity.progressDialog.okText = "";
                activity.progressDialog.cancelText = cancelText;
                activity.progressDialog.listener = cancelListener;
                activity.progressDialog.show(activity.getSupportFragmentManager(), "MyProgressDialog");
                // CopyTask runs the copy of uri and reports back through the callback set on
                // copier.
                MediaFileCopier copier = new MediaFileCopier(activity);
                copier.listener = new MediaFileCopier.CopyCallback() {
                    @Override
                    public void onFinished(String path) {
                        // The dialog is dismissed whether or not the copy produced a path; a null
                        // path counts as failure and shows an error.
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                        }
                        if (path != null) {
                            path = "file://" + path;
                            setSelectedFile(path);
                            activity.showFragment(getBackFragment());
                        } else {
                            activity.showError();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (activity.progressDialog != null) {
                            ProgressDialog dialog = activity.progressDialog;
                            // Formats a value such as 42 as 42%, with Locale.US fixing the digits,
                            // and moves the bar to the same value.
                            String progressText = String.format(Locale.US, "%d%%", progress);
                            dialog.leftText.setText(progressText);
                            dialog.progressBar.setProgress(progress);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        activity.showFragment(getBackFragment());
                    }
                };
                new MediaFileCopier.CopyTask(copier).execute(uri);
            }
        }
    }

    @Override
    public final void setSearchText(CharSequence title) {
        // Every change to the search text goes through reloadSongs, which skips the reload when
        // the text matches the applied query.
        searchQuery = title.toString();
        reloadSongs();
    }

    @Override
    public final void setupActionBar() {
        MainActivity activity = (MainActivity) getActivity();
        // Registers this fragment as the activity's current fragment before the action bar is
        // refreshed.
        activity.currentFragment = this;
        activity.setTitle(R.string.choose_song);
        ((MainActivity) getActivity()).updateActionBar();
    }

    public final void reloadSongs() {
        // Waits in the same way as onBackPressed while the list scrolls, so the list is only
        // cleared once scrolling has stopped.
        if (scrolling) {
            recyclerView.stopScroll();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    reloadSongs();
                }
            });
            return;
        }
        if (searchQuery.equals(appliedQuery)) {
            return;
        }
        // Recorded before the restart, so a repeat call with the same text returns early.
        appliedQuery = searchQuery;
        synchronized (songs) {
            songs.clear();
        }
        adapter.notifyDataSetChanged();
        // Resetting to 0 makes onLoadFinished hold back the adapter refresh until both restarted
        // loaders report: the first result brings the count to 1 and the second to 2.
        loadCount = 0;
        // restartLoader drops any current load for the id and runs a new query with the updated
        // searchQuery.
        activity.getSupportLoaderManager().restartLoader(1, null, this);
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    /**
     * Makes path the only entry in activity.audioSources. A path equal to the current first entry
     * returns at once, with nothing released.
     */
    private void setSelectedFile(String path) {
        ArrayList<FileEntry> previousFileEntries = activity.audioSources;
        String previousPath = null;
        if (previousFileEntries.size() > 0) {
            previousPath = previousFileEntries.get(0).path;

            if (previousPath.equals(path)) {
                return;
            }
        }

        // The list is updated before the sound player and the previous path's native resource are
        // released. The old path is released only when there was one.
        previousFileEntries.clear();
        FileEntry sound = new FileEntry(path);
        previousFileEntries.add(sound);
        if (activity.soundPlayer != null) {
            activity.soundPlayer.release();
            activity.soundPlayer = null;
        }
        if (previousPath != null) {
            JNI.releaseResource(previousPath);
        }
    }
}

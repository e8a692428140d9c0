/*
 * Lists the device's videos from MediaStore in a RecyclerView, with play, share, rename and delete
 * actions per row, a multi-select mode for batch deletion, text search, and a toggle between all
 * videos and only those whose DESCRIPTION matches ImagesToVideo. Two cursor loaders run together:
 * id 1 reads external storage and id 2 reads internal storage. onLoadFinished merges each result
 * into the shared videos list; once loadCount reaches two, it updates the loading panel, refreshes
 * the adapter and menu, and destroys both loaders. Search text and the toggle go through
 * reloadVideos, which clears the list and restarts both loaders. The popup's rename and delete
 * actions hand off to RenameCallback and DeleteConfirmCallback, which call back into renameVideo
 * and removeVideo using selectedPosition.
 */
package com.pellania.editor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.dialogs.RenameVideoDialog;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MyLinearLayouManager;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.VideoItem;
import com.pellania.thumbs.VideosAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements the raw LoaderCallbacks type, so loader results arrive as Object and are cast to
 * Cursor in onLoadFinished.
 */
public final class VideoListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, PopupMenu.OnMenuItemClickListener {

    /**
     * Columns read for internal-storage rows, used by loader id 2; the set is the same as
     * EXTERNAL_PROJECTION.
     */
    private static final String[] INTERNAL_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATA};

    /**
     * Columns read for external-storage rows, used by loader id 1.
     */
    private static final String[] EXTERNAL_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATA};

    MainActivity activity;
    View rootView;
    VideosAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Index into videos of the row whose popup menu was opened last; the popup actions and both
     * dialog callbacks act on this index, so it must still point at the same row when they run.
     */
    int selectedPosition = 0;
    public boolean multiSelectEnabled = false;

    /**
     * Number of loaders that have delivered since the last start; both are done when it reaches 2,
     * and it is reset to 0 before each start.
     */
    private int loadCount = 0;
    /**
     * When true, queries keep only rows whose DESCRIPTION matches ImagesToVideo; the value is
     * saved under the showJustCreated preference.
     */
    private boolean showJustCreated = false;
    /**
     * True while the RecyclerView is not idle; back presses and reloads stop the scroll and post
     * themselves again instead of acting right away.
     */
    private boolean scrolling = false;
    String searchQuery = "";
    /**
     * reloadVideos does nothing when searchQuery equals this; setting it to "-1" forces a reload
     * for an unchanged query.
     */
    String lastQuery = "";
    /**
     * Set by the dialog callbacks when write permission is not granted, holding the video the
     * delete or rename was meant for.
     */
    public VideoItem pendingVideo = null;
    /**
     * The new title that was not applied for lack of permission, paired with pendingVideo.
     */
    public String pendingName = null;
    /**
     * Options menu from onCreateOptionsMenu; null until then, and updateMenu returns early while
     * it is null.
     */
    Menu menu = null;


    /**
     * Backing list shared with the adapter; the loader merge, reloadVideos and deleteSelected lock
     * it while changing it.
     */
    public final ArrayList<VideoItem> videos = new ArrayList<>();

    /**
     * Called once per loader. Each cursor row with a file path becomes a VideoItem with a readable
     * size and duration.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // A null cursor still counts toward loadCount, so the finishing step below can still run.
        if (cursor == null) {
            loadCount++;
        } else
        synchronized (videos) {
            loadCount++;
            ArrayList<VideoItem> videoList = new ArrayList<>();
            // Loader id 1 is the external-storage query; see onCreateLoader.
            boolean external = loader.getId() == 1;
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                if (album == null) {
                    album = "";
                }
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // Rows without a DATA path are left out of the list.
                if (path == null)
                    continue;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                // Picks the largest unit that keeps the value at 1 or more and shows one decimal:
                // 1536 bytes gives 1.5 KB, and 5242880 gives 5.0 MB.
                String size;
                if (fileSize < 1024) {
                    size = fileSize + " bytes";
                } else if (fileSize < 1024 * 1024) {
                    float newSize = (float) fileSize / 1024;
                    size = String.format(Locale.US, "%.1f KB", newSize);
                } else if (fileSize < 1024 * 1024 * 1024) {
                    float newSize = (float) fileSize / (1024 * 1024);
                    size = String.format(Locale.US, "%.1f MB", newSize);
                } else {
                    float newSize = (float) fileSize / (1024 * 1024 * 1024);
                    size = String.format(Locale.US, "%.1f GB", newSize);
                }

                long length = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                // A stored duration of 0 makes formatDuration read the length from the file
                // itself.
                String dur = formatDuration(length, id, external);
                VideoItem video = new VideoItem(title, size, dur, album, path, id, external);
                videoList.add(video);
            }
            // External rows are put ahead of whatever is already in the list, and internal rows
            // are appended, so external rows come first whichever loader finishes first; each
            // batch keeps its cursor's DATE_ADDED DESC order.
            if (external) {
                if (videos.isEmpty()) {
                    videos.addAll(videoList);
                } else {
                    videoList.addAll(videos);
                    videos.clear();
                    videos.addAll(videoList);
                }
            } else {
                videos.addAll(videoList);
            }
        }
        // Runs once both loaders have reported. It shows the no-videos message for an empty list
        // or hides the loading panel, then rebuilds the adapter contents and resets the menu and
        // selection count. Both loaders are destroyed; reloadVideos brings them back with
        // restartLoader.
        if (loadCount == 2) {
            adapter.loadFinished = true;
            if (videos.size() == 0) {
                RelativeLayout panelLayout = rootView.findViewById(R.id.loadingPanel);
                panelLayout.setVisibility(View.VISIBLE);
                panelLayout.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                panelLayout.findViewById(R.id.loading_no_images).setVisibility(View.VISIBLE);
            } else if (rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
            refreshList();
            updateMenu(0);
            adapter.selectedCount = 0;
            activity.getSupportLoaderManager().destroyLoader(2);
            activity.getSupportLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the options menu, so onCreateOptionsMenu gets called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fr_my_videos, container, false);
    }

    /**
     * Wires the list, adapter and listeners, resets the load state, shows the loading spinner and
     * starts both MediaStore loaders, whose results arrive later in onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        activity = (MainActivity) getActivity();
        setupActionBar();
        activity.editorActive = false;
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle, including dragging and settling, counts as scrolling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    scrolling = true;
                else
                    scrolling = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter = new VideosAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new MyLinearLayouManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter.listener = new VideosAdapter.ItemListener() {
            @Override
            public void onItemClick(int pos) {
                playVideo(pos);
            }

            @Override
            public void onItemChecked(int pos, boolean isChecked, int selectedCount) {
                // Keeps the item's selected flag in step with its checkbox; the adapter supplies
                // the running selectedCount used for the menu.
                videos.get(pos).selected = isChecked;
                updateMenu(selectedCount);
            }

            @Override
            public void onMenuClick(View view, int pos) {
                // Remembered so onMenuItemClick and the dialog callbacks act on this row.
                selectedPosition = pos;

                PopupMenu popupMenu = new PopupMenu(activity, view);

                //Inflating the Popup using xml file
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_videos_options, popupMenu.getMenu());

                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(VideoListFragment.this);

                // Turns scrolling back on in the custom layout manager when the popup closes.
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (recyclerView != null) {
                            MyLinearLayouManager layoutManager = (MyLinearLayouManager) recyclerView.getLayoutManager();
                            if (layoutManager != null)
                                layoutManager.scrollEnabled = true;
                        }
                    }
                });
                // Reads PopupMenu's private mPopup field to reach its MenuPopupHelper and force
                // item icons to show; if this fails, the exception is printed and the menu is
                // still shown without forced icons.
                try {
                    Field field = popupMenu.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    //Casting mPopup variable to MenuPopupHelper class, to force showing the icons
                    MenuPopupHelper menuPopupHelper = (MenuPopupHelper) field.get(popupMenu);
                    menuPopupHelper.setForceShowIcon(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // showing popup menu
                popupMenu.show();
            }
        };
        // Reset before the loaders start, so onLoadFinished counts both results from zero and the
        // adapter knows loading is under way.
        adapter.loadFinished = false;
        loadCount = 0;
        activity.previewActive = false;
        menu = null;
        // Restores the last all/created choice from preferences before the loaders build their
        // queries.
        showJustCreated = FileUtils.getBooleanPref(activity, "showJustCreated", false);
        searchQuery = "";
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_no_images).setVisibility(View.GONE);
        // Both loaders use this fragment as callbacks; onCreateLoader picks the storage URI from
        // the id.
        activity.getSupportLoaderManager().initLoader(1, null, this);
        activity.getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the list and both loaders with the view, so a new view starts from an empty list
        // and fresh loads.
        videos.clear();
        activity.getSupportLoaderManager().destroyLoader(1);
        activity.getSupportLoaderManager().destroyLoader(2);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Handles the per-row popup actions; each works on the row at selectedPosition, which
     * onMenuClick set before the popup opened.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rename_video: {
                final VideoItem video = videos.get(selectedPosition);
                String videoPath = video.path;
                videoPath = videoPath.substring(7);
                // The extension is whatever follows the last dot, for example mp4 for a name
                // ending in .mp4; with no dot, lastIndexOf returns -1 and the whole trimmed path
                // is taken.
                String ext = videoPath.substring(videoPath.lastIndexOf(".") + 1);
                final String videoName = video.title;
                final RenameVideoDialog dialog = new RenameVideoDialog();
                dialog.setCancelable(true);
                dialog.showExtension = false;
                dialog.fileName = videoName;
                dialog.buttonText = getString(R.string.rename);
                // A known extension is shown fixed; an empty one, from a path ending in a dot,
                // lets the user pick from the spinner instead.
                if (ext != null && !ext.isEmpty()) {
                    dialog.showExtensionSpinner = false;
                    dialog.extension = ext;
                } else {
                    dialog.showExtensionSpinner = true;
                }
                // RenameCallback reads selectedPosition again when the name is entered.
                dialog.listener = new RenameCallback(this);
                dialog.show(activity.getSupportFragmentManager(), "VideoName");
                activity.inputDialog = dialog;
                break;
            }
            case R.id.action_share_video: {
                // Shares the content URI, whose base follows the item's isExternal flag, rather
                // than the file path.
                Uri uri = getVideoUri(selectedPosition);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("video/*");
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_with)));
                break;
            }
            case R.id.action_play_video: {
                playVideo(selectedPosition);
                break;
            }
            case R.id.action_delete_video: {
                String videoName = videos.get(selectedPosition).title;
                // Arabic strings end the question with the Arabic question mark; all others end
                // with "?".
                String end = activity.getString(R.string.idioma).equals("arabic") ? "؟" : "?";
                String question = activity.getString(R.string.start_interrogation);
                // A start_interrogation value of "a" means no leading text; any other value is
                // placed before the question.
                if (question.equals("a"))
                    question = activity.getString(R.string.cd_delete) + " \"" + videoName + "\" " + end;
                else
                    question = question + activity.getString(R.string.cd_delete) + " \"" + videoName + "\" " + end;
                // On OK, DeleteConfirmCallback either removes the row at selectedPosition or keeps
                // it as pendingVideo.
                activity.showConfirmDialog("", question, activity.getString(R.string.yes), activity.getString(R.string.no), new DeleteConfirmCallback(this));
                break;
            }
            default: {
                break;
            }
        }

        // Every click is reported as handled, including unknown ids.
        return true;
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // With nothing selected, updateMenu(0) shows only select-all among the multi-select
            // actions.
            case R.id.action_enable_multi_select:
                multiSelectEnabled = true;
                adapter.multiSelect = true;
                refreshList();
                updateMenu(0);
                break;
            // selectedCount counts non-null items, so for a full list it equals countVideos and
            // updateMenu takes the all-selected branch: trash and deselect-all are shown, and
            // select-all is hidden.
            case R.id.action_select_all:
                if (activity.keyboardShown)
                    FileUtils.toggleKeyboard(activity);
                int selectedCount = 0;
                for (VideoItem video : videos) {
                    if (video instanceof VideoItem) {
                        video.selected = true;
                        selectedCount++;
                    }
                }
                adapter.selectedCount = selectedCount;
                refreshList();
                updateMenu(countVideos());
                break;
            case R.id.action_deselect_all:
                if (activity.keyboardShown)
                    FileUtils.toggleKeyboard(activity);
                deselectAll();
                updateMenu(0);
                break;
            // TrashConfirmCallback calls deleteSelected when the user confirms.
            case R.id.action_trash:
                if (activity.keyboardShown)
                    FileUtils.toggleKeyboard(activity);
                String msg = getResources().getString(R.string.delete_selected_videos);
                activity.showConfirmDialog("", msg, activity.getString(R.string.yes),
                        activity.getString(R.string.no), new TrashConfirmCallback(this));
                break;
            // Flips the all/created filter and saves it; lastQuery is set to "-1" so reloadVideos
            // does not skip the reload while searchQuery is unchanged.
            case R.id.show_all_show_created:
                showJustCreated = !showJustCreated;
                updateMenu(0);
                FileUtils.putBooleanPref(activity, "showJustCreated", showJustCreated);
                lastQuery = "-1";
                reloadVideos();
                break;
        }
        return true;
    }

    @Override
    public final void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // The menu is stored before updateMenu runs at the end, since updateMenu does nothing
        // while menu is null.
        menu = optionsMenu;
        inflater.inflate(R.menu.action_bar_my_videos, optionsMenu);
        MenuItem item = optionsMenu.findItem(R.id.action_search);
        activity.setupSearchItem(item);
        updateMenu(0);
    }

    /**
     * Builds the MediaStore query for id 2 (internal) or any other id (external), sorted newest
     * first by DATE_ADDED. The selection joins an optional created-videos filter with a
     * title/album search.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri;
        String[] projection;
        if (id == 2) {
            uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            projection = INTERNAL_PROJECTION;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = EXTERNAL_PROJECTION;
        }
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String where = null;
        ArrayList<String> arg = new ArrayList<>();
        // With search "Cat" and showJustCreated true, where becomes "(DESCRIPTION LIKE ?) AND
        // ((TITLE LIKE ?) OR (ALBUM LIKE ?))" and the args are ImagesToVideo, %cat%, %cat%; the
        // args must be added in the same order as the placeholders.
        if (searchQuery != null && searchQuery.length() > 0) {
            String filter = "";
            if (showJustCreated) {
                filter = "(DESCRIPTION LIKE ?) AND ";
            }
            // The wrapped, lower-cased form, e.g. "Cat" becomes "%cat%", is matched against both
            // title and album.
            String query = "%" + searchQuery.toLowerCase() + "%";
            filter += "((TITLE LIKE ?) OR (ALBUM LIKE ?))";
            where = filter;
            if (showJustCreated)
                arg.add("ImagesToVideo");
            arg.add(query);
            arg.add(query);
        } else if (showJustCreated) {
            where = "(DESCRIPTION LIKE ?)";
            arg.add("ImagesToVideo");
        }

        // args is filled only when a selection exists; with no search and no filter, both stay
        // null and every video on the volume is returned.
        String[] args = null;

        if (where != null) {
            args = arg.toArray(new String[arg.size()]);
        }
        return new CursorLoader(activity, uri, projection, where, args,
                MediaStore.Video.Media.DATE_ADDED + " DESC");

    }


    /**
     * While scrolling, it stops the scroll and re-runs itself through stopScrolling. Otherwise it
     * goes to the back fragment, unless multi-select is on with a non-empty list; in that case it
     * leaves multi-select and clears the selection.
     */
    @Override
    public final void onBackPressed() {
        if (scrolling)
            stopScrolling();
        else if (videos.size() == 0 || !multiSelectEnabled) {
            activity.showFragment(getBackFragment());
        } else {
            disableMultiSelect();
            deselectAll();
            updateMenu(0);
        }
    }

    @Override
    public final void setupActionBar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Registers this fragment as the activity's current one before the action bar is
        // refreshed.
        mainActivity.currentFragment = this;
        mainActivity.setTitle(R.string.app_name);
        mainActivity.updateActionBar();
    }

    @Override
    public final void setSearchText(CharSequence text) {
        // reloadVideos ignores the new text when it equals the last query loaded.
        searchQuery = text.toString();
        reloadVideos();
    }

    //region ****************************************LOCAL METHODS****************************************


    private void updateMenu(int selected) {
        // selected is the number of checked items. In multi-select mode: with no videos, every
        // action is hidden and the mode is turned off; with all selected (5 of 5), trash and
        // deselect-all show; with some selected (2 of 5), trash and select-all show; with none
        // selected, only select-all shows. Outside multi-select, only the enable item can show,
        // and only for a non-empty list.
        if (menu == null)
            return;
        if (multiSelectEnabled) {
            menu.findItem(R.id.action_enable_multi_select).setVisible(false);
            if (countVideos() == 0) {
                menu.findItem(R.id.action_enable_multi_select).setVisible(false);
                menu.findItem(R.id.action_trash).setVisible(false);
                menu.findItem(R.id.action_select_all).setVisible(false);
                menu.findItem(R.id.action_deselect_all).setVisible(false);
                disableMultiSelect();
            } else if (selected > 0 && selected == countVideos()) {
                menu.findItem(R.id.action_trash).setVisible(true);
                menu.findItem(R.id.action_select_all).setVisible(false);
                menu.findItem(R.id.action_deselect_all).setVisible(true);
            } else if (selected > 0) {
                menu.findItem(R.id.action_trash).setVisible(true);
                menu.findItem(R.id.action_select_all).setVisible(true);
                menu.findItem(R.id.action_deselect_all).setVisible(false);
            } else {
                menu.findItem(R.id.action_trash).setVisible(false);
                menu.findItem(R.id.action_select_all).setVisible(true);
                menu.findItem(R.id.action_deselect_all).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_enable_multi_select).setVisible(videos.size() > 0);
            menu.findItem(R.id.action_trash).setVisible(false);
            menu.findItem(R.id.action_select_all).setVisible(false);
            menu.findItem(R.id.action_deselect_all).setVisible(false);
        }
        // The title and the toggle item's label swap, so the toggle always names the view that is
        // not currently shown.
        if (showJustCreated) {
            activity.setTitle(R.string.created_videos);
            menu.findItem(R.id.show_all_show_created).setTitle(R.string.all_videos);
        } else {
            activity.setTitle(R.string.all_videos);
            menu.findItem(R.id.show_all_show_created).setTitle(R.string.created_videos);
        }
    }

    /**
     * Turns a length in milliseconds into HH:MM:SS; for example, 3725000 ms gives 01:02:05. A
     * length of 0 is replaced by the duration read from the file's content URI, and any failure in
     * that read returns "-".
     */
    private String formatDuration(long length, long id, boolean external) {
        if (length == 0) {
            try {
                String path = Uri.withAppendedPath(external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI, "" + id).toString();
                Uri uri = Uri.parse(path);
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String duracion;
                try {
                    mediaMetadataRetriever.setDataSource(activity, uri);
                    duracion = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    mediaMetadataRetriever.release();
                }
                // A missing duration (null) makes parseInt throw; the catch below then returns
                // "-".
                length = Integer.parseInt(duracion);
            } catch (Exception e) {
                e.printStackTrace();
                return "-";
            }
        }
        return String.format(Locale.US, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(length),
                TimeUnit.MILLISECONDS.toMinutes(length) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(length)),
                TimeUnit.MILLISECONDS.toSeconds(length) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(length))
        );
    }

    /**
     * Restarts both loaders for the current searchQuery. While the list is scrolling, it stops the
     * scroll and posts itself again, so the list is not cleared mid-scroll; a query equal to
     * lastQuery is ignored.
     */
    private void reloadVideos() {
        if (scrolling) {
            recyclerView.stopScroll();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    reloadVideos();
                }
            });
            return;
        }
        if (searchQuery.equals(lastQuery))
            return;
        lastQuery = searchQuery;
        synchronized (videos) {
            // The list is emptied and the adapter told before the counters are reset, so
            // onLoadFinished builds the list afresh and counts both new results.
            videos.clear();
        }
        adapter.notifyDataSetChanged();
        adapter.loadFinished = false;
        loadCount = 0;
        activity.getSupportLoaderManager().restartLoader(1, null, this);
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    private void playVideo(int pos) {
        Uri uri = getVideoUri(pos);
        Intent launch = new Intent(Intent.ACTION_VIEW, uri);
        launch.setDataAndType(uri, "video/*");
        try {
            activity.startActivity(launch);
        } catch (ActivityNotFoundException anfe) {
            activity.showToast(getString(R.string.player_not_found));
        } catch (Exception e) {
            activity.showError();
        }
    }

    /**
     * For example, id 42 on external storage gives EXTERNAL_CONTENT_URI with "42" appended as a
     * path segment.
     */
    private Uri getVideoUri(int pos) {
        Uri baseUri = videos.get(pos).isExternal ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(baseUri, "" + videos.get(pos).id);
    }

    /**
     * Deletes the file of every selected item through FileUtils, then reloads the list from
     * MediaStore. If write permission is not granted at this call, nothing is deleted.
     */
    public void deleteSelected() {
        boolean permOk = activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
        if (!permOk)
            return;
        synchronized (videos) {
            for (int i = 0; i < videos.size(); i++) {
                VideoItem video = videos.get(i);
                if (video.selected) {
                    FileUtils.deleteVideo(activity, video);
                }
            }
            videos.clear();
        }

        videos.clear();
        // Forces reloadVideos to restart the loaders even though the search text has not changed.
        lastQuery = "-1";
        reloadVideos();
    }

    /**
     * Clears every item's selected flag and the adapter's count, then rebinds the rows.
     */
    private void deselectAll() {
        for (VideoItem video : videos) {
            if (video instanceof VideoItem) {
                video.selected = false;
            }
        }
        adapter.selectedCount = 0;
        refreshList();
    }

    /**
     * Posting onBackPressed makes the back press run again after the scroll listener has seen the
     * stopped scroll.
     */
    private void stopScrolling() {
        recyclerView.stopScroll();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    /**
     * Item selected flags are left as they are; callers that need them cleared also call
     * deselectAll.
     */
    private void disableMultiSelect() {
        multiSelectEnabled = false;
        adapter.multiSelect = false;
        refreshList();
    }

    /**
     * Counts the non-null entries; instanceof is false for null.
     */
    private int countVideos() {
        int count = 0;
        for (Object obj : videos) {
            if (obj instanceof VideoItem)
                count++;
        }
        return count;
    }

    /**
     * Empties the list and reports a full change, then puts the same items back and reports an
     * insert over the whole range, so the adapter rebinds every row after a mode or selection
     * change.
     */
    private void refreshList() {
        ArrayList<VideoItem> aux = new ArrayList<>(videos);
        videos.clear();
        adapter.notifyDataSetChanged();
        videos.addAll(aux);
        adapter.notifyItemRangeInserted(0, videos.size());
    }

    /**
     * Removes the row at selectedPosition from the list and the adapter, then deletes the file of
     * the video passed in, so selectedPosition must still point at that video.
     */
    public void removeVideo(VideoItem video) {
        videos.remove(selectedPosition);
        adapter.notifyItemRemoved(selectedPosition);
        FileUtils.deleteVideo(activity, video);
    }

    /**
     * Updates the shown title at selectedPosition, then writes the new title to the MediaStore row
     * for video.id on the volume chosen by isExternal.
     */
    public void renameVideo(String newName, VideoItem video) {
        VideoItem row = videos.get(selectedPosition);
        row.title = newName;
        adapter.notifyItemChanged(selectedPosition);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, newName);

        Uri uri = video.isExternal ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        // Only the row whose _id equals video.id is changed.
        activity.getContentResolver().update(uri, values, "_id=" + video.id, null);
    }

    //endregion
}

/*
 * Shows the user's videos in a RecyclerView backed by MyVideosViewModel, and drives selection,
 * search, rename and delete from the options menu and a per-item popup menu. onAttach creates the
 * view model and the intent-sender launcher, onCreateView builds the binding, and onViewCreated
 * wires the adapter, restores the "showJustCreated" preference and observes the view model's
 * videos, request and result LiveData. updateToolbar first hides every menu item and then re-shows
 * the ones that fit the current mode and selection count, so actions that change adapter state
 * call it afterwards. Delete and rename first ask MainActivity for a media or storage permission,
 * and onPermissionResult re-enters them with the codes 10 and 20. Long work runs as coroutines on
 * the activity's lifecycle scope, after a progress indicator is shown.
 */
package com.pellania.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import com.pellania.imagestovideo.AppState;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.lifecycle.LifecycleOwnerKt;

import adapters.VideoAdapter;

import lambdas.ConfirmedAction;
import observers.PickerObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import actions.PendingAction;

import kotlin.coroutines.EmptyCoroutineContext;
import com.pellania.dialogs.RenameVideoDialog;

import common.FrMyVideosBinding;
import androidx.lifecycle.ViewModelProvider;

import callback.RequestResultCallback;

import navigation.NavigationController;
import extensions.FragmentExtensions;

import screens.BaseFragment;
import screens.FragmentRunnable;
import screens.FragmentAction;
import screens.FragmentCallback;
import screens.AdapterListener;
import screens.MyVideosViewModel;

import com.pellania.dialogs.AppDialogs;
import videos.RenameVideoTask;
import videos.VideoItem;
import videos.DeleteVideosTask;

import androidx.core.view.MenuKt;

import kotlinx.coroutines.CoroutineStart;

/**
 * Implementing PopupMenu.OnMenuItemClickListener routes the per-item popup choices to
 * onMenuItemClick, which acts on the row at selectedPosition.
 */
public final class MyVideosFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Set in onAttach; the methods below throw an uninitialized-property error named "vm" if they
     * find it null.
     */
    public MyVideosViewModel viewModel;
    /**
     * Raw text from the search box; applySearchFilter trims it before comparing it with
     * viewModel.filter.
     */
    public String searchQuery = "";
    /**
     * Valid only between onCreateView and onDestroyView, so code that touches views must run while
     * the view exists.
     */
    public FrMyVideosBinding binding;
    public static final int DEFAULT_POSITION = 0;

    /**
     * When true, onBackPressed and applySearchFilter stop the scroll and post a follow-up instead
     * of acting at once.
     */
    public boolean scrolling;
    /**
     * Index into the adapter's items that onMenuItemClick reads; it must be in range for the
     * current list or get() throws.
     */
    public int selectedPosition;
    public VideoAdapter adapter;

    /**
     * Registered in onAttach because the Activity Result API requires registration before the
     * fragment reaches the started state.
     */
    public ActivityResultLauncher activityResultLauncher;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why findMenuItem and updateToolbar both
     * accept a missing menu.
     */
    public Menu menu;

    @Override
    public final void onAttach(Context context) {
        // The Kotlin Intrinsics checks throw at once on a null argument instead of failing later
        // inside the method.
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // ViewModelProvider(this) scopes the view model to this fragment, so its videos LiveData
        // outlives view recreation and onViewCreated only starts a load when none exists yet.
        viewModel = new ViewModelProvider(this).get(MyVideosViewModel.class);
        ActivityResultContracts.StartIntentSenderForResult contract = new ActivityResultContracts.StartIntentSenderForResult();
        this.activityResultLauncher = registerForActivityResult(contract, new RequestResultCallback(this, 21));
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Stored before updateToolbar runs, because updateToolbar looks up items through
        // this.menu.
        this.menu = menu;
        inflater.inflate(R.menu.action_bar_my_videos, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MainActivity activity = (MainActivity) requireActivity();
        Intrinsics.checkNotNull(searchItem);
        activity.setupSearchItem(searchItem);
        // Zero selected items is passed here; the visible items are then chosen by the adapter's
        // current mode.
        this.updateToolbar(0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected.
        this.setHasOptionsMenu(true);
        View inflatedView = inflater.inflate(R.layout.fr_my_videos, container, false);
        // The layout root must be a ConstraintLayout or this cast throws.
        ConstraintLayout root = (ConstraintLayout) inflatedView;
        int missingId = 0;
        // Each required child is checked in turn, and the first missing one throws a
        // NullPointerException naming its resource ID.
        TextView noItemsMessage = inflatedView.findViewById(R.id.no_items_message);
        if (noItemsMessage == null) {
            missingId = R.id.no_items_message;
            throw new NullPointerException("Missing required view with ID: ".concat(inflatedView.getResources().getResourceName(missingId)));
        }
        RecyclerView recyclerView = inflatedView.findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            missingId = R.id.recycler_view;
            throw new NullPointerException("Missing required view with ID: ".concat(inflatedView.getResources().getResourceName(missingId)));
        }
        this.binding = new FrMyVideosBinding(root, root, noItemsMessage, recyclerView);
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");

        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding here keeps the fragment from holding a detached view hierarchy
        // while it sits on the back stack.
        this.binding = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        int id = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so it follows the same priority order
        // as the system back key.
        if (id == android.R.id.home) {
            this.onBackPressed();
        } else if (id == R.id.show_all_show_created) {
            MyVideosViewModel currentViewModel = this.viewModel;
            if (currentViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("vm");
                throw null;
            } else {
                // The flag is flipped, the title and toggle label are redrawn, the new value is
                // saved under "showJustCreated" (read back in onViewCreated with default true),
                // and the list is reloaded with it.
                currentViewModel.showJustCreated = !currentViewModel.showJustCreated;
                this.updateToolbar(0);
                FileUtils.putBooleanPref((MainActivity) this.requireActivity(), "showJustCreated", this.viewModel.showJustCreated);
                this.refreshVideos();
            }
        } else if (id == R.id.action_enable_multi_select) {
            VideoAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                // Selection mode starts with a count of zero, and every row is notified so each
                // one rebinds in its selection-mode look.
                currentAdapter.selectedCount = 0;
                currentAdapter.selectionMode = true;
                if (currentAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }

                currentAdapter.notifyItemRangeChanged(0, currentAdapter.getItemCount()); // selection mode changes
                this.updateToolbar(0);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
        } else if (id == R.id.action_select_all) {
            VideoAdapter currentAdapter = this.adapter;
            if (currentAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }

            // Marks every item selected and sets the count to the list size. Passing that size to
            // updateToolbar hits its "all selected" case: with 4 videos, updateToolbar(4) shows
            // trash and deselect-all.
            Iterator iterator = currentAdapter.getItems().iterator();

            while (iterator.hasNext()) {
                VideoItem video = (VideoItem) iterator.next();
                video.selected = true;
            }

            currentAdapter.selectedCount = currentAdapter.getItems().size(); // số video đã được chọn

            currentAdapter.notifyItemRangeChanged(0, currentAdapter.getItems().size());
            VideoAdapter updatedAdapter = this.adapter;
            if (updatedAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            } else {
                this.updateToolbar(updatedAdapter.getItems().size());
            }
        } else if (id == R.id.action_deselect_all) {
            VideoAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                // After clearing, updateToolbar(0) leaves only select-all visible while selection
                // mode stays on.
                currentAdapter.clearSelection();
                this.updateToolbar(0);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
        } else if (id == R.id.action_trash) {
            // On Android 11 and later the selection is split by id: items with an id of -1 go into
            // one list and all others into the second. When the -1 list is not empty, a
            // confirmation dialog is shown and the PendingAction for the others is handed to its
            // ConfirmedAction; when it is empty, the PendingAction runs at once. Example: 3
            // selected with one id of -1 shows the dialog; none with -1 skips it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                VideoAdapter currentAdapter = this.adapter;
                if (currentAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }

                ArrayList selectedInMediaStore = new ArrayList<>();
                for (Object element : currentAdapter.getItems()) {
                    VideoItem video = (VideoItem) element;
                    if (video.selected && video.id != -1L) {
                        selectedInMediaStore.add(element);
                    }
                }

                currentAdapter = this.adapter;
                if (currentAdapter != null) {
                    ArrayList selectedNotInMediaStore = new ArrayList<>();
                    for (Object element : currentAdapter.getItems()) {
                        if (((VideoItem) element).selected && ((VideoItem) element).id == -1L) {
                            selectedNotInMediaStore.add(element);
                        }
                    }

                    PendingAction callback = new PendingAction(selectedInMediaStore, 5, this);
                    if (!selectedNotInMediaStore.isEmpty()) {
                        MainActivity activity = (MainActivity) this.requireActivity();
                        ConfirmedAction dialogCallback = new ConfirmedAction(selectedNotInMediaStore, this, callback, 1);
                        String message = activity.getString(R.string.delete_selected_videos);
                        AppDialogs.INSTANCE.showConfirmation(activity, null, message, activity.getString(R.string.yes), activity.getString(R.string.no), dialogCallback, null, null);
                    } else {
                        callback.invoke();
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
            } else {
                // Below Android 11 a single confirmation dialog covers the whole selection, with
                // FragmentAction(this, 0) as its callback.
                MainActivity activity = (MainActivity) this.requireActivity();
                int message = R.string.delete_selected_videos;
                AppDialogs.INSTANCE.showConfirmation(activity, null, message, null, null, new FragmentAction(this, 0), null, null);
            }
        }
        // True is returned for every id, including ones not matched above, so no other handler
        // sees those clicks.
        return true;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.searchQuery = "";

        binding.recyclerView.addOnScrollListener(new ListScrollListener(this, 3));

        // A fresh adapter is built for each view because it takes the current RecyclerView.
        adapter = new VideoAdapter(this, binding.recyclerView);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireActivity()));

        // Click, long-click and per-item options callbacks are all given this fragment; the
        // FragmentCallback index picks which handler each one runs.
        adapter.clickListener = new FragmentCallback(this, 0);

        adapter.longClickListener = new FragmentCallback(this, 1);
        adapter.optionsListener = new AdapterListener(this);

        ((MainActivity) this.requireActivity()).showProgress(null, null);
        // Read before updateToolbar so the title and toggle label match the saved choice; true is
        // used when nothing is saved yet.
        this.viewModel.showJustCreated = FileUtils.getBooleanPref((MainActivity) this.requireActivity(), "showJustCreated", true);
        // This call can return early with every menu item hidden, because updateToolbar stops
        // while videos has no value yet.
        this.updateToolbar(0);

        // updateToolbar creates videos in the same lazy way, so whichever runs first starts the
        // single initial load.
        if (viewModel.videos == null) {
            viewModel.videos = new MutableLiveData();
            viewModel.loadVideos();
        }

        // Observing with the view lifecycle owner removes the observer in onDestroyView, so a
        // recreated view does not add a second one.
        viewModel.videos.observe(this.getViewLifecycleOwner(), new PickerObserver(new FragmentCallback(this, 2)));
        if (viewModel.filter.length() > 0 && !Intrinsics.areEqual("", viewModel.filter)) {
            viewModel.filter = "";
            this.viewModel.loadVideos();
        }

        // Request and result events are observed the same way, each through its own
        // FragmentCallback index.
        viewModel.requestLiveData.observe(this.getViewLifecycleOwner(), new PickerObserver(new FragmentCallback(this, 3)));
        viewModel.resultLiveData.observe(this.getViewLifecycleOwner(), new PickerObserver(new FragmentCallback(this, 4)));
    }

    @Override
    public final void refreshVideos() {
        // Reloads with whatever filter and showJustCreated value the view model currently holds.
        viewModel.loadVideos();
    }

    /**
     * Back is handled in priority order: a scrolling list (retried once it stops), then leaving
     * selection mode, then returning to the home destination, then the activity's default.
     */
    @Override
    public final void onBackPressed() {
        if (this.scrolling) {
            binding.recyclerView.stopScroll();

            binding.recyclerView.post(new FragmentRunnable(this, 0));
        } else if (adapter.selectionMode) {
            // The count and mode are reset before clearSelection, and updateToolbar(0) then brings
            // back the normal-mode menu and title.
            adapter.selectedCount = 0;
            adapter.selectionMode = false;
            adapter.clearSelection();
            this.updateToolbar(0);

        } else if (AppState.returnHome) {
            NavigationController navigationController = FragmentExtensions.navController(this);
            // The destination-changed dispatch only happens when popBackStack actually removed
            // entries down to the home destination.
            if (navigationController.popBackStack(R.id.destination_home, false, false)) {
                navigationController.dispatchDestinationChanged();
            }
        } else {
            ((MainActivity) this.requireActivity()).closeFragment();
        }
    }

    @Override
    public final void onPermissionResult(int permissionCode) {
        // Code 10 matches the requestPermission call in processSelectedVideos and 20 the one in
        // renameVideo, so a granted permission re-runs the action that asked for it.
        if (permissionCode != 10) {
            if (permissionCode == 20) {
                // The rename retry depends on renameName and renameVideo held in the view model;
                // checkNotNull throws if either is null.
                String fileName = viewModel.renameName;
                Intrinsics.checkNotNull(fileName);
                VideoItem videoToRename = viewModel.renameVideo;
                Intrinsics.checkNotNull(videoToRename);
                this.renameVideo(fileName, videoToRename);
            }
        } else {
            this.processSelectedVideos();
        }

    }

    @Override
    public final void onQueryTextChange(String newText) {
        Intrinsics.checkNotNullParameter(newText, "newText");
        // Kept untrimmed; applySearchFilter trims it and only reloads when the trimmed text
        // differs from the current filter.
        this.searchQuery = newText;
        this.applySearchFilter();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        ((MainActivity) this.requireActivity()).pendingIntent = intent;
        this.onBackPressed();
    }

    public final void processSelectedVideos() {
        // READ_MEDIA_VIDEO is requested on Android 13 and later, WRITE_EXTERNAL_STORAGE on older
        // versions. A false result skips everything below; a later grant comes back through
        // onPermissionResult with code 10.
        if (((MainActivity) this.requireActivity()).requestPermission(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_VIDEO"
                        : "android.permission.WRITE_EXTERNAL_STORAGE", 10)) {
            MainActivity activity = (MainActivity) this.requireActivity();
            VideoAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                List items = currentAdapter.getItems();
                ArrayList selectedVideos = new ArrayList<>();
                boolean anyWithoutRow = false;
                // One pass collects the selected items and notes whether any of them has no
                // MediaStore id.
                for (Object element : items) {
                    VideoItem video = (VideoItem) element;
                    if (video.selected) {
                        selectedVideos.add(video);
                        // A single selected item without a MediaStore id is enough to set
                        // anyWithoutRow for the whole batch.
                        if (video.id == -1L) {
                            anyWithoutRow = true;
                        }
                    }
                }

                activity.showProgress(null, null);
                // The task is launched on the activity's lifecycle scope, so it is tied to the
                // activity rather than to this fragment's view.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeleteVideosTask(activity, anyWithoutRow, selectedVideos, null));
                currentAdapter = this.adapter;
                if (currentAdapter != null) {
                    // The count is reset and a reload requested as soon as launch returns, which
                    // can be before DeleteVideosTask has finished.
                    currentAdapter.selectedCount = 0;
                    this.refreshVideos();
                    return;
                }

                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }

            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }

    }

    /**
     * Returns null both before the menu exists and when the menu has no item with that id.
     */
    public final MenuItem findMenuItem(int itemId) {
        Menu currentMenu = this.menu;
        return currentMenu != null ? currentMenu.findItem(itemId) : null;
    }

    public final void applySearchFilter() {
        // While scrolling, the scroll is stopped and a FragmentRunnable posted rather than
        // filtering now.
        if (scrolling) {
            binding.recyclerView.stopScroll();

            binding.recyclerView.post(new FragmentRunnable(this, 1));
        } else {
            // trims leading and trailing whitespace from the query
            String query = this.searchQuery;
            // Characters with a code of 32 or less (space and control characters) count as
            // whitespace. Example: "  cat " has indexes 0 to 5; the start moves to 2 and the end
            // to 4, giving "cat". For "   " the start passes the end and the result is the empty
            // string.
            int endIndex = query.length() - 1;
            int startIndex = 0;
            boolean startFound = false;

            while (startIndex <= endIndex) {
                // The same test checks the front character until the first non-whitespace one is
                // found, then checks the back character.
                boolean isWhitespace = Intrinsics.compare(query.charAt(!startFound ? startIndex : endIndex), 32) <= 0;
                if (!startFound) {
                    if (!isWhitespace) {
                        startFound = true;
                    } else {
                        startIndex++;
                    }
                } else {
                    if (!isWhitespace) {
                        break;
                    }

                    endIndex--;
                }
            }

            String currentFilter = query.subSequence(startIndex, endIndex + 1).toString();
            MyVideosViewModel currentViewModel = this.viewModel;
            if (currentViewModel != null) {
                Intrinsics.checkNotNullParameter(currentFilter, "filter");
                // Only a real change in the trimmed text shows progress and reloads, so typing a
                // trailing space triggers nothing.
                if (!Intrinsics.areEqual(currentFilter, currentViewModel.filter)) {
                    ((MainActivity) this.requireActivity()).showProgress(null, null);
                    MyVideosViewModel filterViewModel = this.viewModel;
                    if (filterViewModel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vm");
                        throw null;
                    }
                    if (!Intrinsics.areEqual(currentFilter, filterViewModel.filter)) {
                        filterViewModel.filter = currentFilter;
                        filterViewModel.loadVideos();
                    }
                }

            } else {
                Intrinsics.throwUninitializedPropertyAccessException("vm");
                throw null;
            }
        }
    }

    /**
     * Uses the same permission choice as processSelectedVideos but code 20. On grant,
     * RenameVideoTask is launched on the activity's lifecycle scope with the new name.
     */
    public final void renameVideo(String newName, VideoItem videoToRename) {
        if (((MainActivity) this.requireActivity()).requestPermission(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_VIDEO"
                        : "android.permission.WRITE_EXTERNAL_STORAGE", 20)) {
            MainActivity activity = (MainActivity) this.requireActivity();
            activity.showProgress(null, null);
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RenameVideoTask(activity, videoToRename, newName, null));
        }
    }

    /**
     * Every item is hidden first, so each branch below only has to turn on what it needs; an item
     * not shown in a branch stays hidden.
     */
    public final void updateToolbar(int numberOfItemsSelected) {
        Menu currentMenu = this.menu;
        if (currentMenu != null) {
            Iterator iterator = MenuKt.iterator(currentMenu);

            while (iterator.hasNext()) {
                MenuItem item = (MenuItem) iterator.next();
                item.setVisible(false);
            }
        }

        MyVideosViewModel currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vm");
            throw null;
        }

        // Same lazy creation as in onViewCreated, so calling this before the view exists still
        // starts a load.
        if (currentViewModel.videos == null) {
            currentViewModel.videos = new MutableLiveData();
            currentViewModel.loadVideos();
        }

        LiveData videosData = currentViewModel.videos;
        Intrinsics.checkNotNull(videosData);

        ArrayList videoList = (ArrayList) videosData.getValue();
        // Until the first list arrives the method stops here, leaving the whole menu hidden and
        // the title unchanged.
        if (videoList == null) return;

        VideoAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }

        if (currentAdapter.selectionMode) {
            // In selection mode the title shows the adapter's selectedCount, not the
            // numberOfItemsSelected argument.
            String title = this.getString(R.string.selected_wildcard, currentAdapter.selectedCount);
            Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            ((MainActivity) this.requireActivity()).setTitle(title);
            MenuItem menuItem;
            // An empty list ends selection mode; the recursive call then takes the normal-mode
            // branch because selectionMode is now false, so it does not recurse again.
            if (videoList.isEmpty()) {
                VideoAdapter emptyAdapter = this.adapter;
                if (emptyAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
                emptyAdapter.selectedCount = 0; // số video đã được chọn
                emptyAdapter.selectionMode = false; // selection mode changes
                emptyAdapter.clearSelection();
                this.updateToolbar(0);

            } else {
                // With 5 videos: an argument of 5 shows trash and deselect-all, 3 shows trash and
                // select-all, and 0 shows only select-all.
                if (numberOfItemsSelected > 0 && numberOfItemsSelected == videoList.size()) {
                    menuItem = this.findMenuItem(R.id.action_trash);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }

                    menuItem = this.findMenuItem(R.id.action_deselect_all);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                } else if (numberOfItemsSelected > 0) {
                    menuItem = this.findMenuItem(R.id.action_trash);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }

                    menuItem = this.findMenuItem(R.id.action_select_all);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                } else {
                    menuItem = this.findMenuItem(R.id.action_select_all);
                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }
                }
            }
        } else {

            // In normal mode multi-select and search appear only when there are videos, while the
            // my/all toggle is always shown.
            boolean isMediaListNotEmpty = !videoList.isEmpty();

            MenuItem menuItem = this.findMenuItem(R.id.action_enable_multi_select);
            if (menuItem != null) {
                menuItem.setVisible(isMediaListNotEmpty);
            }

            menuItem = this.findMenuItem(R.id.action_search);
            if (menuItem != null) {
                menuItem.setVisible(isMediaListNotEmpty);
            }

            menuItem = this.findMenuItem(R.id.show_all_show_created);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }

            MyVideosViewModel titleViewModel = this.viewModel;
            if (titleViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("vm");
                throw null;
            }

            // The title and the toggle label swap: when showJustCreated is true the title is
            // my_videos and the toggle reads all_videos, so the toggle always names the other
            // view.
            boolean showJustCreated = titleViewModel.showJustCreated;
            int titleRes = R.string.my_videos;
            int toggleTitleRes = R.string.all_videos;
            if (!showJustCreated) {
                titleRes = R.string.all_videos;
                toggleTitleRes = R.string.my_videos;
            }
            ((MainActivity) this.requireActivity()).setTitle(titleRes);
            MenuItem toggleItem = this.findMenuItem(R.id.show_all_show_created);
            if (toggleItem != null) {
                toggleItem.setTitle(toggleTitleRes);
            }
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        VideoAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        } else {
            List mediaStoreList = currentAdapter.getItems();
            int itemId = item.getItemId();
            if (itemId == R.id.action_see_route) {
                VideoItem video = (VideoItem) mediaStoreList.get(this.selectedPosition);

                // The file path is shown as the dialog message, with an OK button and an empty
                // second button label.
                AppDialogs.INSTANCE.showConfirmation((MainActivity) this.requireActivity(), null, video.path, this.getString(R.string.ok), "", null, null, null);
            } else if (itemId == R.id.action_share_video) {
                ((MainActivity) this.requireActivity()).shareVideo((VideoItem) mediaStoreList.get(this.selectedPosition));
            } else if (itemId == R.id.action_rename_video) {
                // The rename dialog starts with the current title, hides the extension, and is
                // also stored on the activity as its inputDialog.
                String currentName = ((VideoItem) mediaStoreList.get(this.selectedPosition)).title;
                RenameVideoDialog dialog = new RenameVideoDialog();
                dialog.showExtension = false;
                dialog.fileName = currentName;
                dialog.listener = new FragmentCallback(this, 5);
                AppDialogs.INSTANCE.showDialogFragment((MainActivity) this.requireActivity(), dialog, "RenameVideo");
                ((MainActivity) this.requireActivity()).inputDialog = dialog;
            } else if (itemId == R.id.action_delete_video) {
                // On Android 11 and later a one-element URI list goes straight to
                // viewModel.deleteVideos; older versions first show a confirmation that names the
                // video's title.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    VideoAdapter deleteAdapter = this.adapter;
                    if (deleteAdapter != null) {
                        int position = this.selectedPosition;
                        Uri uri = ((VideoItem) deleteAdapter.getItems().get(position)).getUri();
                        MyVideosViewModel currentViewModel = this.viewModel;
                        if (currentViewModel != null) {
                            ArrayList uris = new ArrayList<>(1);
                            uris.add(uri);
                            currentViewModel.deleteVideos(uris);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("vm");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                } else {
                    VideoAdapter deleteAdapter = this.adapter;
                    if (deleteAdapter != null) {
                        int position = this.selectedPosition;
                        String message = this.getString(R.string.delete_wildcard, ((VideoItem) deleteAdapter.getItems().get(position)).title);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");

                        AppDialogs.INSTANCE.showDeleteConfirmation((MainActivity) this.requireActivity(), message, new FragmentAction(this, 1));
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                }
            }

            // True is returned for every popup item, handled or not.
            return true;
        }
    }
}

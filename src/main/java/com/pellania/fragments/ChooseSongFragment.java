/*
 * A song-choosing screen that lists songs from a fragment-scoped `ChooseSongViewModel` in a
 * `RecyclerView`. Songs can be narrowed by search text or by a filter dialog, and a song picked
 * through an activity result can be added. `binding` is created in `onCreateView`, used from
 * `onViewCreated` on, and cleared in `onDestroyView`. The view model's song `LiveData` is created
 * and loaded once, then re-observed by every new view. `applyFilter` trims the raw search text and
 * reloads only when it differs from the view model's filter. While `isOnTop` is set, back and
 * filter actions stop the list's scroll and post a `ChooseSongRunnable` instead of acting at once.
 */
package com.pellania.fragments;

import com.pellania.thumbs.SongListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bindings.LayoutBinding;

import kotlin.jvm.internal.Intrinsics;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import androidx.activity.result.ActivityResultLauncher;

import com.pellania.dialogs.FilterSongsDialog;

import androidx.activity.result.contract.ActivityResultContracts;

import utils.ToastUtils;

import observers.PickerObserver;

import java.util.ArrayList;

import androidx.lifecycle.ViewModelProvider;

import screens.AddSongTask;
import screens.BaseFragment;
import screens.ChooseSongCallback;
import screens.ChooseSongRunnable;
import screens.ChooseSongViewModel;
import screens.RefreshSongsTask;
import screens.SongPickResultCallback;

import utils.PickerUtilsKt;

import com.pellania.dialogs.AppDialogs;


public final class ChooseSongFragment extends BaseFragment {
    public static final int DEFAULT_VALUE = 0;
    public LayoutBinding binding;
    public SongListAdapter adapter;
    public Menu optionsMenu;
    public ActivityResultLauncher pickSongLauncher;
    public ChooseSongViewModel viewModel;
    public boolean isOnTop;
    /**
     * Raw text from the search box; `applyFilter` pushes a trimmed copy into
     * `viewModel.filterText`.
     */
    public String filterText = "";

    @Override
    public final void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        ActivityResultContracts.StartActivityForResult pickSong = new ActivityResultContracts.StartActivityForResult();
        // Registration must happen before the fragment is created, which is why it is done in
        // `onAttach` rather than later in the lifecycle.
        pickSongLauncher = registerForActivityResult(pickSong, new SongPickResultCallback(this, 19));
        // Scoped to this fragment, so the same view model outlives view recreation and
        // `onViewCreated` can reuse its songs.
        viewModel = new ViewModelProvider(this).get(ChooseSongViewModel.class);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        optionsMenu = menu;
        inflater.inflate(R.menu.action_bar_choose_song, menu);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        ((MainActivity) requireActivity()).setupSearchItem(menuItemSearch);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Without this flag the fragment's `onCreateOptionsMenu` and `onOptionsItemSelected` are
        // never invoked.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fr_choose_song, container, false);
        // `i` is set to each id before its lookup, so the exception below names whichever required
        // view was absent.
        int i = R.id.fab_open_fab;
        ImageButton fabNewAudio = view.findViewById(R.id.fab_open_fab);
        if (fabNewAudio != null) {
            ConstraintLayout root = (ConstraintLayout) view;
            i = R.id.no_audios_message;
            TextView noAudiosMessage = view.findViewById(R.id.no_audios_message);
            if (noAudiosMessage != null) {
                i = R.id.recycler_view;
                RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
                if (recyclerView != null) {
                    binding = new LayoutBinding(root, fabNewAudio, root, noAudiosMessage, recyclerView, 6);
                    Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
                    return root;
                }
            }
        }
        String missingId = view.getResources().getResourceName(i);
        // Fails fast when the layout lacks any of the three required views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public final void onDestroyView() {
        // binding stays null from here until onCreateView runs again, so no callback may reach it
        // once the view is gone.
        super.onDestroyView();
        binding = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The toolbar's up arrow takes the same path as a back press.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else if (item.getItemId() == R.id.action_filter_songs) {
            FilterSongsDialog dialog = new FilterSongsDialog();
            // getDialog() is still null before the dialog is built, so cancelable is set on it only
            // when it exists.
            dialog.setCancelable(true);
            Dialog dialog1 = dialog.getDialog();
            if (dialog1 != null) {
                dialog1.setCancelable(true);
            }
            // The dialog opens preset with the activity's current song filter, and its choice
            // comes back through `ChooseSongCallback`.
            dialog.selectedFilter = ((MainActivity) requireActivity()).songFilter;
            dialog.listener = new ChooseSongCallback(this, 3);
            AppDialogs.INSTANCE.showDialogFragment((MainActivity) requireActivity(), dialog, "FilterSongs");
        }
        // Returns true for every item, including unrecognised ones, so the selection is always
        // reported as handled.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (((MainActivity) requireActivity()).externalPlayerOpened) {
            MainActivity act = (MainActivity) requireActivity();
            // The flag is cleared before refreshing, so later resumes do not reload again. The
            // refresh waits until the lifecycle is at least `STARTED`.
            act.externalPlayerOpened = false;
            LifecycleOwnerKt.getLifecycleScope(this).launchWhenStarted(new RefreshSongsTask(this, null));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity) requireActivity()).editorActive = false;
        optionsMenu = null;
        // The search text starts empty for every new view; the view model's filter is reconciled
        // with this below.
        filterText = "";

        // Safe to dereference here because `onCreateView` has just assigned `binding`.
        RecyclerView recyclerView = binding.recyclerView;
        recyclerView.addOnScrollListener(new ListScrollListener(this, 1));

        adapter = new SongListAdapter((MainActivity) requireActivity(), binding.recyclerView);
        binding.recyclerView.setAdapter(adapter);
        adapter.clickListener = new ChooseSongCallback(this, 0);

        binding.recyclerView.setHasFixedSize(true);

        MainActivity activity = (MainActivity) requireActivity();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        binding.fabButton.setOnClickListener(new ScreenClickListener(this, 17));

        ((MainActivity) requireActivity()).showProgress(null, null);
        viewModel.songFilter = ((MainActivity) requireActivity()).songFilter;
        // `songs` is null only the first time this view model serves a view. Later view
        // recreations reuse the existing `LiveData` without loading again.
        if (viewModel.songs == null) {
            viewModel.songs = new MutableLiveData();
            viewModel.loadSongs();
        }
        final LiveData songs = viewModel.songs;
        Intrinsics.checkNotNull(songs);
        // Observing with the view lifecycle owner detaches the observer when the view is
        // destroyed, the same point at which `binding` becomes null.
        songs.observe(getViewLifecycleOwner(), new PickerObserver(new ChooseSongCallback(this, 2)));

        // A filter left over from an earlier view would not match the now-empty search box, so it
        // is cleared and the songs are reloaded.
        if (viewModel.filterText.length() > 0) {
            if (!Intrinsics.areEqual("", viewModel.filterText)) {
                viewModel.filterText = "";
                viewModel.loadSongs();
            }
        }
    }

    @Override
    public final void goBack() {
        if (isOnTop) {
            binding.recyclerView.stopScroll();
            binding.recyclerView.post(new ChooseSongRunnable(this, 0));
        } else if (((MainActivity) requireActivity()).isBusy()) {
            MainActivity activity = (MainActivity) requireActivity();
            String string = activity.getString(R.string.please_wait);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            ToastUtils.showToast(64, activity, Toast.makeText(activity, string, Toast.LENGTH_SHORT), Gravity.TOP, 0);
        } else {
            MainActivity activity = (MainActivity) requireActivity();
            activity.closeFragment();
        }
    }

    public final void applyFilter() {
        if (isOnTop) {
            binding.recyclerView.stopScroll();
            binding.recyclerView.post(new ChooseSongRunnable(this, 1));
            return;
        }

        // Removes every character with code at most 32 from both ends. For example, `"  rock \n"`
        // gives `i = 2` and `length = 5`, so the result is `"rock"`. All-whitespace or empty input
        // yields `""`.
        String str = filterText;
        int i = 0;
        boolean startFound = false;

        // Trim whitespace and control characters from both ends of the filter text
        int length = str.length() - 1;
        while (i <= length) {
            int at = !startFound ? i : length;
            boolean isSpace = Intrinsics.compare(str.charAt(at), 32) <= 0;
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    i++;
                }
            } else if (!isSpace) {
                break;
            } else {
                length--;
            }
        }
        String trimmed = str.subSequence(i, length + 1).toString();

        ChooseSongViewModel viewModel = this.viewModel;
        // `viewModel` is null only if this runs before `onAttach`, and then it throws.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vm");
            throw null;
        }

        Intrinsics.checkNotNullParameter(trimmed, "filter");
        // When the trimmed text equals the current filter, nothing reloads and no progress is
        // shown. For example, typing a trailing space does not reload.
        if (!Intrinsics.areEqual(trimmed, viewModel.filterText)) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.showProgress(null, null);

            ChooseSongViewModel viewModel2 = this.viewModel;
            if (viewModel2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("vm");
                throw null;
            }

            if (!Intrinsics.areEqual(trimmed, viewModel2.filterText)) {
                viewModel2.filterText = trimmed;
                viewModel2.loadSongs();
            }
        }
    }

    @Override
    public final void onQueryTextChange(String newText) {
        Intrinsics.checkNotNullParameter(newText, "newText");
        // Every keystroke stores the raw text and then runs `applyFilter`.
        filterText = newText;
        applyFilter();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        ((MainActivity) requireActivity()).pendingIntent = intent;
        // The intent is kept on the activity. The screen closes unless an external player was
        // opened, in which case it stays.
        if (!((MainActivity) requireActivity()).externalPlayerOpened) {
            ((MainActivity) requireActivity()).closeFragment();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (data != null) {
            ArrayList uris;
            // When the result carries several URIs, only the first one is added.
            if (!((uris = new ArrayList(PickerUtilsKt.extractUris(data))).isEmpty())) {
                uri = (Uri) uris.get(0);
            }

            if (uri != null) {
                addSongFromUri(uri);
            }
        }
    }

    public final void addSongFromUri(Uri uri) {
        MainActivity activity = (MainActivity) requireActivity();
        activity.showProgress(null, null);
        // Progress is shown first, and `AddSongTask` then runs on the lifecycle scope once the
        // fragment is at least `STARTED`.
        LifecycleOwnerKt.getLifecycleScope(this).launchWhenStarted(new AddSongTask(this, uri, null));
    }
}

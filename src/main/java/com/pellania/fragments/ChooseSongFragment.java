package com.pellania.fragments;

import adapters.SongsAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.lifecycle.i0_2;
import androidx.lifecycle.m0_2;
import androidx.lifecycle.p1_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.w_2;

import bindings.LayoutBinding;

import com.google.android.gms.internal.ads.ps1;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

import d.f_2;

import dialogs.FilterSongsDialog;

import e.b_2;

import e7.r0_2;

import j1.k_2;

import java.util.ArrayList;

import o2.x_2;

import p0.c_2;

import screens.AddSongTask;
import screens.BaseFragment;
import screens.ChooseSongCallback;
import screens.ChooseSongRunnable;
import screens.ChooseSongViewModel;
import screens.RefreshSongsTask;

import utils.IntentUtils;

import v5.a0_2;

import y8.n_2;

public final class ChooseSongFragment extends BaseFragment {
    public static final int DEFAULT_VALUE = 0;
    public LayoutBinding binding;
    public SongsAdapter adapter;
    public Menu optionsMenu;
    public f_2 pickSongLauncher;
    public ChooseSongViewModel viewModel;
    public boolean isOnTop;
    public String filterText = "";

    @Override
    public final void C(Context context) {
        ps1.f(context, "context");
        super.C(context);
        b_2 pickSong = new b_2(0);
        pickSongLauncher = U(new c_2(this, 19), pickSong);
        viewModel = (ChooseSongViewModel) new x_2((p1_2) this).n(ChooseSongViewModel.class);
    }

    @Override
    public final void E(Menu menu, MenuInflater inflater) {
        ps1.f(menu, "menu");
        ps1.f(inflater, "inflater");
        optionsMenu = menu;
        inflater.inflate(R.menu.action_bar_choose_song, menu);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        ((MainActivity) V()).setupSearchItem(menuItemSearch);
    }

    @Override
    public final View F(LayoutInflater inflater, ViewGroup container) {
        ps1.f(inflater, "inflater");
        a0();
        View view = inflater.inflate(R.layout.fr_choose_song, container, false);
        // i always holds the id being looked up, so the exception below names the first view that
        // was not found.
        int i = R.id.fab_open_fab;
        ImageButton fabNewAudio = (ImageButton) com.bumptech.glide.f_2.e(R.id.fab_open_fab, view);
        if (fabNewAudio != null) {
            ConstraintLayout root = (ConstraintLayout) view;
            i = R.id.no_audios_message;
            TextView noAudiosMessage = (TextView) com.bumptech.glide.f_2.e(R.id.no_audios_message, view);
            if (noAudiosMessage != null) {
                i = R.id.recycler_view;
                RecyclerView recyclerView = (RecyclerView) com.bumptech.glide.f_2.e(R.id.recycler_view, view);
                if (recyclerView != null) {
                    binding = new LayoutBinding(root, fabNewAudio, root, noAudiosMessage, recyclerView, 6);
                    ps1.e(root, "getRoot(...)");
                    return root;
                }
            }
        }
        String missingId = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public final void H() {
        // binding stays null from here until F runs again, so no callback may reach it once the
        // view is gone.
        E = true;
        binding = null;
    }

    @Override
    public final boolean L(MenuItem item) {
        ps1.f(item, "item");
        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else if (item.getItemId() == R.id.action_filter_songs) {
            FilterSongsDialog dialog = new FilterSongsDialog();
            // A0 can still be null before the dialog is built, so cancelable is set on it only
            // when it exists.
            dialog.v0 = true;
            Dialog dialog1 = dialog.A0;
            if (dialog1 != null) {
                dialog1.setCancelable(true);
            }
            dialog.songFilter = ((MainActivity) V()).songFilter;
            dialog.onFilterChanged = new ChooseSongCallback(this, 3);
            a0_2.c0((MainActivity) V(), dialog, "FilterSongs");
        }
        return true;
    }

    @Override
    public final void N() {
        E = true;
        // The flag is cleared before the refresh task starts, so one request triggers one reload.
        if (((MainActivity) V()).refreshOnResume) {
            MainActivity act = (MainActivity) V();
            act.refreshOnResume = false;
            r0_2.b(this).b(new RefreshSongsTask(this, null));
        }
    }

    @Override
    public final void R(View view, Bundle savedInstanceState) {
        ps1.f(view, "view");
        super.R(view, savedInstanceState);

        ((MainActivity) V()).showingProject = false;
        optionsMenu = null;
        filterText = "";

        RecyclerView recyclerView = (RecyclerView) binding.recyclerView;
        recyclerView.g(new w_2(this, 1));

        adapter = new SongsAdapter();
        ((RecyclerView) binding.recyclerView).setAdapter(adapter);
        adapter.onSongClick = new ChooseSongCallback(this, 0);
        adapter.onSongLongClick = new ChooseSongCallback(this, 1);

        ((RecyclerView) binding.recyclerView).setHasFixedSize(true);

        MainActivity activity = (MainActivity) V();
        ((RecyclerView) binding.recyclerView).setLayoutManager(new LinearLayoutManager(1));

        ((ImageButton) binding.fabButton).setOnClickListener(new com.applovin.impl.a.a.c_2(this, 17));

        ((MainActivity) V()).showProgress(null, null);
        viewModel.songFilter = ((MainActivity) V()).songFilter;
        // The songs holder is created and loaded only the first time. A kept view model reuses its
        // existing list.
        if (viewModel.songs == null) {
            viewModel.songs = new m0_2();
            viewModel.loadSongs();
        }
        final i0_2 songs = viewModel.songs;
        ps1.c(songs);
        songs.d(t(), new k_2(1, new ChooseSongCallback(this, 2)));

        // A filter still held by the view model is cleared and the unfiltered list reloaded, to
        // match filterText being reset above.
        if (viewModel.filterText.length() > 0) {
            if (!ps1.a("", viewModel.filterText)) {
                viewModel.filterText = "";
                viewModel.loadSongs();
            }
        }
    }

    @Override
    public final void goBack() {
        // While isOnTop is set, leaving is deferred to a posted ChooseSongRunnable. While the
        // activity is busy, a wait toast is shown and the fragment stays open.
        if (isOnTop) {
            ((RecyclerView) binding.recyclerView).h0();
            ((RecyclerView) binding.recyclerView).post(new ChooseSongRunnable(this, 0));
        } else if (((MainActivity) V()).isBusy()) {
            MainActivity activity = (MainActivity) V();
            String string = activity.getString(R.string.please_wait);
            ps1.e(string, "getString(...)");
            // 1 ^ 1 is 0, the short toast duration.
            a1.a_2.o(64, activity, Toast.makeText(activity, string, 1 ^ 1), 48, 0);
        } else {
            MainActivity activity = (MainActivity) V();
            activity.closeFragment();
        }
    }

    public final void applyFilter() {
        // While isOnTop is set, the filter is not applied here but deferred to a posted
        // ChooseSongRunnable.
        if (isOnTop) {
            ((RecyclerView) binding.recyclerView).h0();
            ((RecyclerView) binding.recyclerView).post(new ChooseSongRunnable(this, 1));
            return;
        }

        String str = filterText;
        int i = 0;
        boolean startFound = false;

        // Trim whitespace and control characters from both ends of the filter text
        int length = str.length() - 1;
        // i walks forward to the first non-blank character, then length walks back to the last
        // one. "  rock " ends with i=2 and length=5 and yields "rock". Empty or all-blank text
        // ends with i = length + 1 and yields "".
        while (i <= length) {
            int i2 = !startFound ? i : length;
            boolean isSpace = ps1.g(str.charAt(i2), 32) <= 0;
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
        String substring = str.subSequence(i, length + 1).toString();

        ChooseSongViewModel viewModel = this.viewModel;
        if (viewModel == null) {
            ps1.r("vm");
            throw null;
        }

        ps1.f(substring, "filter");
        // Progress and reload happen only when the trimmed text differs from the current filter,
        // so typing only leading or trailing spaces never reloads.
        if (!ps1.a(substring, viewModel.filterText)) {
            MainActivity activity = (MainActivity) V();
            activity.showProgress(null, null);

            ChooseSongViewModel viewModel2 = this.viewModel;
            if (viewModel2 == null) {
                ps1.r("vm");
                throw null;
            }

            if (!ps1.a(substring, viewModel2.filterText)) {
                viewModel2.filterText = substring;
                viewModel2.loadSongs();
            }
        }
    }

    @Override
    public final void onQueryTextChange(String newText) {
        ps1.f(newText, "newText");
        filterText = newText;
        applyFilter();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        ps1.f(intent, "intent");
        ((MainActivity) V()).pendingIntent = intent;
        // The intent is kept on the activity. The fragment closes at once unless a refresh is
        // pending for resume.
        if (!((MainActivity) V()).refreshOnResume) {
            ((MainActivity) V()).closeFragment();
        }
    }

    @Override
    public final void B(int requestCode, int resultCode, Intent data) {
        super.B(requestCode, resultCode, data);
        Uri uri = null;
        if (data != null) {
            ArrayList uris;
            // Null data or an empty URI list adds nothing. With several URIs only one is added.
            if (!((uris = IntentUtils.getUris(data)).isEmpty())) {
                uri = (Uri) n_2.U0(uris);
            }

            if (uri != null) {
                addSongFromUri(uri);
            }
        }
    }

    public final void addSongFromUri(Uri uri) {
        MainActivity activity = (MainActivity) V();
        int i = MainActivity.DEFAULT_VALUE;
        activity.showProgress(null, null);
        r0_2.b(this).b(new AddSongTask(this, uri, null));
    }
}

/*
 * Hosts one fragment at a time in fragment_container and swaps it by name in navigate. Toolbar,
 * drawer, back, new-intent, search and permission events all go to the fragment on screen. It also
 * holds the state the screens share: thumbs, whose start times and widths come from their
 * durations through syncThumbs and recalcLayout; the song's WaveformController and sources; the
 * preview bitmaps and renderer; and the static render settings. A render runs as produceVideo
 * asking a name, prepareForRender filling RenderSettings, then the VIDEO_CREATED screen. Progress
 * arrives as local "rendering_progress" broadcasts that renderReceiver passes to exportListener.
 */
package com.pellania.imagestovideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pellania.db.Project;
import com.pellania.audio.WaveformController;
import com.pellania.audiofx.CutSegment;
import com.pellania.dialogs.DialogCallbacks;
import com.pellania.dialogs.FilterSongsDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.pellania.dialogs.RemoveOrReplaceDialog;
import com.pellania.dialogs.MessageDialog;
import com.pellania.dialogs.VideoNameDialog;
import com.pellania.editor.BaseFragment;
import com.pellania.editor.EditorFragment;
import com.pellania.editor.HelpFragment;
import com.pellania.editor.RenderVideoFragment;
import com.pellania.editor.SongChooserFragment;
import com.pellania.editor.VideoListFragment;
import com.pellania.fragments.ImagePickerFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The one activity: holds the fragment on screen, the toolbar and the drawer, and the state the
 * screens share.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Set by navigate before the transaction commits, and taken back from fragment_container after
     * recreation.
     */
    public BaseFragment currentFragment;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Written by the layout listener set in onCreate.
     */
    public boolean keyboardShown = false;
    /**
     * Set by showConfirmDialog; ExitConfirmListener dismisses it and clears it.
     */
    public MessageDialog confirmDialog = null;
    /** An intent that arrived while a screen was shown, handled once it is left. */
    public Intent pendingIntent = null;

    /** The project's images, in timeline order. */
    public ArrayList<Segment> thumbs = new ArrayList<>();
    /** Width of one thumb in timeline pixels. */
    public static float thumbWidthPx;
    /** The last video made. */
    public static Uri createdVideoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle draws the toolbar's drawer icon and, as the drawer's listener, follows it
        // opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupDrawerItems();

        // the soft keyboard is taken as shown while it covers more than a quarter of the window
        final View root = findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() ->
        {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            // Example: a 2000 px root with 1200 px visible hides 800 px, which is more than 500,
            // so the keyboard counts as shown.
            keyboardShown = root.getRootView().getHeight() - visible.height() > root.getRootView().getHeight() / 4;
        });

        setupBilling();
        // The render notification's state, or 0 when the app was opened some other way.
        savedState = getIntent().getIntExtra("sfn", 0);
        // Registered for the activity's whole life and unregistered in onDestroy; the receiver
        // passes nothing on until exportListener is set.
        LocalBroadcastManager.getInstance(this).registerReceiver(renderReceiver, new IntentFilter("rendering_progress"));
        slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        // Set before any screen is built, since secondsToPixels and pixelsToSeconds use it.
        thumbWidthPx = getResources().getDimensionPixelSize(R.dimen.thumbs_width);
        // A fresh start shows HOME. After recreation the framework restores the fragment itself,
        // so only the reference is taken back.
        if (savedInstanceState == null) navigate("HOME", null);
        else currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // After a restore, this puts the drawer icon in the state the drawer is really in.
        drawerToggle.syncState();
    }

    /**
     * The drawer shows the items of R.menu.drawer; a tap hands the item to the fragment on screen.
     */
    private void setupDrawerItems()
    {
        LinearLayout navView = findViewById(R.id.nav_view);
        // The PopupMenu is never shown. It only inflates R.menu.drawer into a Menu, and each item
        // becomes a plain TextView row.
        PopupMenu holder = new PopupMenu(this, navView);
        holder.inflate(R.menu.drawer);
        Menu menu = holder.getMenu();
        // 16 dp in pixels, for example 32 px at a density of 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(this);
            // The row takes the menu item's id, so fragments can tell taps apart by id.
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v ->
            {
                // Taps with no fragment on screen are ignored.
                if (currentFragment != null) currentFragment.onNavigationItemSelected(item);
            });
            navView.addView(row);
        }
    }

    /**
     * Shows the screen called name; back names the screen that back returns to (null: the default).
     */
    public void navigate(String name, String back)
    {
        BaseFragment fragment;
        // An unknown name gets a plain BaseFragment instead of failing.
        switch (name)
        {
            case "HOME":
                fragment = new EditorFragment();
                break;
            case "HELP":
                fragment = new HelpFragment();
                break;
            case "CHOOSE_SONG":
                fragment = new SongChooserFragment();
                break;
            case "VIDEO_CREATED":
                fragment = new RenderVideoFragment();
                break;
            case "MY_VIDEOS":
                fragment = new VideoListFragment();
                break;
            case "IMAGE_PICKER":
                fragment = new ImagePickerFragment();
                break;
            default:
                fragment = new BaseFragment();
                break;
        }
        Bundle arguments = new Bundle();
        // The fragment reads its back target from this argument; null leaves the choice to it.
        arguments.putString("BACK_FRAGMENT", back);
        fragment.setArguments(arguments);
        currentFragment = fragment;
        // replace drops the shown fragment and tags the new one with its name.
        // commitAllowingStateLoss lets this run after onSaveInstanceState, and the change can then
        // be lost if the state was already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, name)
                .commitAllowingStateLoss();
    }

    /**
     * Returns to the named screen, or to HOME when there is none.
     */
    public void showFragment(String back)
    {
        // Maps a null target to HOME, and the screen it opens gets no back target.
        navigate(back == null ? "HOME" : back, null);
    }

    /**
     * Toolbar of a screen other than HOME: a back arrow instead of the drawer.
     */
    public void updateActionBar()
    {
        // With the drawer locked and the indicator off, the home button shows an up arrow, which
        // onOptionsItemSelected turns into back.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle takes the home tap while its indicator is on, so the back branch runs only
        // after updateActionBar has turned it off.
        if (drawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new intent goes to the screen on show: the picker and the other-version screens keep it
     * in pendingIntent and close.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only fragments of these two base classes get the intent, and any other screen ignores
        // it.
        if (currentFragment instanceof com.pellania.fragments.BaseFragment) ((com.pellania.fragments.BaseFragment) currentFragment).onNewIntent(intent);
        else if (currentFragment instanceof picker.BaseFragment) ((picker.BaseFragment) currentFragment).onStartIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first, otherwise goes to the fragment, and finishes the
        // activity only when there is no fragment.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers();
        else if (currentFragment != null) currentFragment.onBackPressed();
        else super.onBackPressed();
    }

    /**
     * Hands the text typed in the item's SearchView to the fragment on screen.
     */
    public void setupSearchItem(MenuItem item)
    {
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting only hides the keyboard, since the text already went on as it was
                // typed.
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text)
            {
                // Every keystroke goes to the current fragment, which must not be null while the
                // search view is shown.
                currentFragment.setSearchText(text);
                return true;
            }
        });
    }

    /**
     * True when the permission is granted; otherwise asks for it, and the request code's action
     * runs once it is granted.
     */
    public boolean requestPermission(String permission, int requestCode)
    {
        // When granted, the caller carries on at once. Otherwise the system dialog opens and
        // onRequestPermissionsResult picks up with the same request code.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or a request cancelled with empty results, does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        // the other-version screens replay their own requests
        if (currentFragment instanceof screens.BaseFragment)
        {
            ((screens.BaseFragment) currentFragment).onPermissionResult(requestCode);
            // Those screens handle their own codes, so the switch below is skipped.
            return;
        }
        // Each code runs again the action that asked for the permission: 10 produces a video, and
        // the others open a screen or finish a video-list action.
        switch (requestCode)
        {
            case 10:
                produceVideo();
                break;
            case 60:
                navigate("VIDEO_CREATED", null);
                break;
            case 30:
                navigate("MY_VIDEOS", "HOME");
                break;
            case 40:
                navigate("IMAGE_PICKER", null);
                break;
            case 50:
                navigate("CHOOSE_SONG", null);
                break;
            // Codes 80 to 100 take the video list to be on screen and run its pending remove,
            // rename or multiple delete.
            case 80:
                ((VideoListFragment) currentFragment).removeVideo(((VideoListFragment) currentFragment).pendingVideo);
                break;
            case 90:
                ((VideoListFragment) currentFragment).renameVideo(((VideoListFragment) currentFragment).pendingName, ((VideoListFragment) currentFragment).pendingVideo);
                break;
            case 100:
                ((VideoListFragment) currentFragment).deleteSelected();
                break;
            default:
                break;
        }
    }

    /**
     * A dialog with a title, a message and up to two buttons; texts left empty hide their view.
     */
    public void showConfirmDialog(String title, String message, String okText, String cancelText, DialogCallbacks callbacks)
    {
        // A new dialog on each call, tagged ConfirmDialog and kept in confirmDialog so that its
        // listener can dismiss it.
        confirmDialog = new MessageDialog();
        confirmDialog.titleText = title;
        confirmDialog.bodyText = message;
        confirmDialog.okText = okText;
        confirmDialog.cancelText = cancelText;
        confirmDialog.listener = callbacks;
        confirmDialog.show(getSupportFragmentManager(), "ConfirmDialog");
    }

    public void hideKeyboard()
    {
        View focus = getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from.
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showError()
    {
        showToast(getString(R.string.error));
    }

    /** Editor and preview screens on view; the other screens clear them. */
    public boolean editorActive = false;
    public boolean previewActive = false;
    /** The text-input dialog on screen. */
    public DialogFragment inputDialog = null;

    public void closeDialog()
    {
        // Clearing the field makes a second call find null and do nothing.
        if (inputDialog != null) inputDialog.dismiss();
        inputDialog = null;
    }

    public BillingManager billingManager;
    /** Shown now and then after a render; null for a premium user. */
    public Interstitial interstitial = null;
    public int interstitialCounter = 0;
    public int interstitialsToday = 0;
    public int interstitialInterval = 3;
    /** -1 until read from the preference "last_inters_time". */
    public long lastInterstitialTime = -1;

    /** The premium check: the purchases the store holds decide whether ads are shown. */
    private void setupBilling()
    {
        // The callback decides the ads: onPremium drops the interstitial and onFree creates one,
        // so interstitial stays null until one of them runs.
        billingManager = new BillingManager(this);
        billingManager.callback = new BillingManager.BillingCallback()
        {
            @Override
            public void onPremium()
            {
                interstitial = null;
            }

            @Override
            public void onFree()
            {
                interstitial = new Interstitial(MainActivity.this);
            }
        };
    }

    public void onBillingError()
    {
        showError();
    }

    /** The interstitial ad and how it is shown. */
    public static class Interstitial
    {
        public final InterstitialAd ad;

        Interstitial(MainActivity activity)
        {
            ad = new InterstitialAd(activity);
        }

        public void show()
        {
            ad.show();
        }
    }

    private android.app.ProgressDialog busyDialog = null;

    /** A busy indicator while a screen loads or works; a null message says "please wait". */
    public void showProgress(String title, String message)
    {
        // Any earlier dialog is dismissed first, so only one busy dialog exists and isBusy
        // reflects it.
        hideProgress();
        // The last argument makes the dialog indeterminate: a spinner with no progress value.
        busyDialog = android.app.ProgressDialog.show(this, title, message == null ? getString(R.string.please_wait) : message, true);
    }

    public void hideProgress()
    {
        if (busyDialog != null) busyDialog.dismiss();
        // Clearing the field is what makes isBusy false.
        busyDialog = null;
    }

    public boolean getActionBarVisible()
    {
        return getSupportActionBar().isShowing();
    }

    public void setActionBarVisible(boolean visible)
    {
        if (visible) getSupportActionBar().show();
        else getSupportActionBar().hide();
    }

    /** Closes the image picker: its toolbar comes back and the screen it returns to shows. */
    public void hideCameraScreen()
    {
        // Undoes the picker's busy dialog and hidden toolbar before its back screen shows.
        hideProgress();
        setActionBarVisible(true);
        showFragment(currentFragment.getBackFragment());
    }

    /** True while the busy indicator shows: back and the menu wait. */
    public boolean isBusy()
    {
        return busyDialog != null;
    }

    /** Leaves the screen for the one it returns to. */
    public void closeFragment()
    {
        showFragment(currentFragment.getBackFragment());
    }

    /** Opens a saved project in the editor; its file holds the images as the last session's thumbnails.dat does. */
    @SuppressWarnings("unchecked")
    public void openProject(Project project, String path)
    {
        try
        {
            // The whole file is read into one string in the platform's default charset.
            String data = new String(Files.readAllBytes(Paths.get(path)));
            // The old images are cleared only after the read has succeeded, so a read that fails
            // leaves the project as it was.
            thumbs.clear();
            ProjectSaver.stringsToImages(thumbs, (ArrayList<String>) ObjectSerializer.deserialize(data));
            // Start times come first and then widths, both worked out from each segment's
            // duration.
            syncThumbs();
            recalcLayout();
            navigate("HOME", null);
        }
        catch (IOException e)
        {
            // An unreadable file only shows the error toast, and the current screen stays.
            showError();
        }
    }

    /** The render screen's callbacks, fed by VideoRendererService's "rendering_progress" broadcasts. */
    public ExportListener exportListener = null;

    private final BroadcastReceiver renderReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped while no render screen is listening.
            if (exportListener == null) return;
            String uri = intent.getStringExtra("created_video_uri");
            // Without the created_video_uri extra, the broadcast is a progress report with the
            // current frame, 0 if that is missing. Otherwise the value cancelled goes to onStart,
            // and any other value goes to onComplete, as null when the extra itself is null.
            if (!intent.hasExtra("created_video_uri")) exportListener.onProgress(intent.getIntExtra("curr_frame", 0));
            else if ("cancelled".equals(uri)) exportListener.onStart();
            else exportListener.onComplete(uri == null ? null : Uri.parse(uri));
        }
    };

    @Override
    protected void onDestroy()
    {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renderReceiver);
        super.onDestroy();
    }

    /** The "rendering" flag, kept in the preferences while VideoRendererService works. */
    public static void setRendering(Context context, boolean rendering)
    {
        // commit writes synchronously, so the flag is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rendering", rendering).commit();
    }

    public static boolean isRendering(Context context)
    {
        // false when the flag was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rendering", false);
    }

    /** While a video renders the toolbar has no way out: back asks whether to cancel. */
    public void enterRenderMode()
    {
        // Hides the up arrow, so the toolbar gives no way out during the render.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void exitRenderMode()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Asks the new video's name and quality, then renders it on VIDEO_CREATED. */
    public void produceVideo()
    {
        final VideoNameDialog dialog = new VideoNameDialog();
        dialog.callback = new VideoNameDialog.VideoCreationCallback()
        {
            @Override
            public void onCancel()
            {
                closeDialog();
            }

            @Override
            public void onCreate(String videoName, int videoHeight)
            {
                closeDialog();
                // The one name serves as the video's title and its file's base name; the render
                // reads these static settings.
                RenderSettings.videoBaseName = videoName;
                RenderSettings.fileBaseName = videoName;
                RenderSettings.videoHeight = videoHeight;
                // Cleared so that no earlier video is taken for this one.
                createdVideoUri = null;
                // The frame count and audio are worked out before the render screen opens.
                prepareForRender();
                navigate("VIDEO_CREATED", "HOME");
            }
        };
        // Kept so that closeDialog, which both answers call, can dismiss it.
        inputDialog = dialog;
        dialog.show(getSupportFragmentManager(), "VideoName");
    }

    /** Whether the Google Photos app is on the device. */
    public boolean hasGooglePhotos()
    {
        try
        {
            // getPackageInfo throws NameNotFoundException when the package isn't installed, so the
            // exception is the false answer.
            getPackageManager().getPackageInfo("com.google.android.apps.photos", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The render's settings from the project: its frame count, which the progress is shown over,
     * and the soundtrack (hasAudio) with its files.
     */
    public void prepareForRender()
    {
        float seconds = 0;
        for (Segment segment : thumbs) seconds += segment.duration;
        // Example: segments of 2.5, 3 and 4 s at a frameRate of 30 make 9.5 s, or 285 frames.
        RenderSettings.frameCount = Math.round(seconds * RenderSettings.frameRate);
        // A null or empty source list makes a silent render with no audio paths.
        RenderSettings.hasAudio = audioSources != null && !audioSources.isEmpty();
        RenderSettings.audioPaths = RenderSettings.hasAudio ? toAudioPaths(audioSources) : null;
    }

    /** The song on the timeline: its waveform, selection and player; null without a song. */
    public WaveformController audioController = null;
    /** The chosen song's file, one entry. */
    public ArrayList<FileEntry> audioSources = new ArrayList<>();
    /** Kind of audio the song list shows, in FilterSongsDialog's codes (6: all). */
    public int songFilter = 6;
    public FilterSongsDialog filterSongsDialog = null;
    /** Progress of a song file being copied. */
    public com.pellania.dialogs.ProgressDialog progressDialog = null;
    public boolean songChosen = false;
    /** A song preview was handed to another app. */
    public boolean externalPlayerOpened = false;
    public MediaPlayer soundPlayer = null;
    public RemoveOrReplaceDialog removeDialog = null;
    /** The preview plays on past the song's end, or plays the song from before the selection. */
    public boolean playingOutsideAudio = false, playingBeforeSelection = false;
    /** A video whose sound is the soundtrack; this version has none. */
    public String videoSource = null;

    public boolean hasAudioTrack()
    {
        return audioController != null;
    }

    /** The song is decoded and its waveform shown. */
    public boolean isAudioLoaded()
    {
        // All three must hold: a controller, its source, and that source loaded.
        return audioController != null && audioController.source != null && audioController.source.isLoaded();
    }

    /** Width of the video in waveform pixels. */
    public int getInputWidth()
    {
        float seconds = 0;
        for (Segment thumb : thumbs) seconds += thumb.duration;
        // Needs audioController, so it only works with a song on the timeline. Thumbs of 3 and 4 s
        // ask the waveform for 7 s in pixels.
        return audioController.waveform.timeToPixels(seconds);
    }

    /** Width of the song's cuts in waveform pixels. */
    public int getWaveformCutWidth()
    {
        int width = 0;
        // Only cut segments count, each by its trimmed length in samples turned into pixels.
        for (com.pellania.audiofx.Segment seg : audioController.visibleSegments)
            if (seg instanceof CutSegment) width += audioController.waveform.samplesToPixels(seg.getTrimmedLength());
        return width;
    }

    /**
     * Hands the song's effects to the native side: the cuts as sample ranges to skip, and the
     * fades and gains as one volume per 1024 samples from the selection's start on, worked out as
     * they scale the waveform.
     */
    public static void applyAudioChanges(WaveformController controller)
    {
        // Cuts go as flat start and end pairs, so two cuts give four ints.
        ArrayList<Integer> cuts = new ArrayList<>();
        for (com.pellania.audiofx.Segment seg : controller.visibleSegments)
        {
            if (!(seg instanceof CutSegment)) continue;
            cuts.add(seg.start);
            cuts.add(seg.end);
        }
        int[] trims = new int[cuts.size()];
        for (int i = 0; i < trims.length; i++) trims[i] = cuts.get(i);
        JNI.updateTrimsArray(trims, 1, trims.length);

        // Volumes are fixed-point with 1 << 16 = 65536 as full volume, and each one covers a block
        // of 1024 samples.
        final int step = 1024, unit = 1 << 16;
        // The selection's start, turned into samples, is where block 0 begins.
        int offset = controller.waveform.pixelsToSamples(controller.startSample);
        int[] levels = new int[JNI.getGainStep(step)];
        // Full volume wherever no segment applies.
        Arrays.fill(levels, unit);
        for (com.pellania.audiofx.Segment seg : controller.visibleSegments)
        {
            if (seg instanceof CutSegment) continue;
            // Example: a trimmed start of 10240 with an offset of 2048 gives block (10240 - 2048)
            // / 1024 = 8.
            int from = (seg.getTrimmedStart() - offset) / step, to = (seg.getTrimmedEnd() - offset) / step;
            // Both indices are clamped into 0..levels.length, so a segment before the selection or
            // past its end writes nothing outside the array.
            seg.apply(levels, Math.max(0, Math.min(from, levels.length)), Math.max(0, Math.min(to, levels.length)));
        }
        float[] volume = new float[levels.length];
        // Back to floats: 65536 becomes 1.0 and 32768 becomes 0.5.
        for (int i = 0; i < volume.length; i++) volume[i] = levels[i] / (float) unit;
        // The native side gets the volumes, their count and the selection's start in samples.
        JNI.updateFiltersArray(volume, volume.length, offset);
    }

    public static ArrayList<FileEntry> toAudioSources(String[] paths)
    {
        ArrayList<FileEntry> sources = new ArrayList<>();
        // One FileEntry per path, in the same order; toAudioPaths does the reverse.
        for (String path : paths) sources.add(new FileEntry(path));
        return sources;
    }

    public static String[] toAudioPaths(List<FileEntry> sources)
    {
        String[] paths = new String[sources.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = sources.get(i).path;
        return paths;
    }

    /** Press feedback of a floating button. */
    public void animatePress(View view)
    {
        // Shrinks to 90 percent over 100 ms; animateUnpress brings it back to full size.
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100);
    }

    public void animateUnpress(View view)
    {
        view.animate().scaleX(1f).scaleY(1f).setDuration(100);
    }

    /** The song filter's choice (the checked button's id): the song list shows that kind. */
    public static final class SongFilterListener implements FilterSongsDialog.FilterSongsListener
    {
        final MainActivity activity;

        public SongFilterListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCancel()
        {
            activity.filterSongsDialog.dismiss();
        }

        @Override
        public void onFilterSelected(int checkedId)
        {
            // The checked id's position in this array is the filter code, so filter_show_alarm
            // gives 2.
            int[] ids = {R.id.filter_show_ringtone, R.id.filter_show_music, R.id.filter_show_alarm,
                    R.id.filter_show_notification, R.id.filter_show_mp3, R.id.filter_show_m4a};
            // 6 stays when the checked id is not in the array.
            activity.songFilter = 6;
            for (int i = 0; i < ids.length; i++) if (ids[i] == checkedId) activity.songFilter = i;
            activity.filterSongsDialog.dismiss();
            // a new applied query makes the list reload
            SongChooserFragment chooser = (SongChooserFragment) activity.currentFragment;
            chooser.appliedQuery = null;
            chooser.reloadSongs();
        }
    }

    /** The remove-or-replace choice for the song on the timeline. */
    public static final class RemoveOrReplaceSongListener implements RemoveOrReplaceDialog.RemoveOrReplaceListener
    {
        final MainActivity activity;

        public RemoveOrReplaceSongListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onDismissed()
        {
            activity.removeDialog = null;
        }

        @Override
        public void onRemoveOrReplace(boolean remove)
        {
            // Both choices dismiss the dialog and clear the editor's temporary files, and only
            // replace then opens the song chooser.
            activity.removeDialog.dismiss();
            ((EditorFragment) activity.currentFragment).clearTempFiles();
            if (!remove) activity.currentFragment.openScreen("CHOOSE_SONG");
        }
    }

    /** Cancel of the song copy's progress dialog: the copy stops and reports it. */
    public static final class CopyCancelListener implements DialogCallbacks
    {
        final MainActivity activity;

        public CopyCancelListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onOk()
        {
        }

        @Override
        public void onCancel()
        {
            // A static flag, so it reaches the copy without a reference to it.
            MediaFileCopier.cancelled = true;
            activity.progressDialog.dismiss();
        }

        @Override
        public void onDismiss()
        {
            // Cleared on every dismissal, including the one that onCancel causes.
            activity.progressDialog = null;
        }
    }

    /** Offers the video to the apps that take one. */
    public void shareVideo(videos.VideoItem video)
    {
        // The video's uri goes as EXTRA_STREAM, through a chooser titled share_with.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, video.getUri());
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
    }

    /** The full image list while a panel edits one image (thumbs then holds that one alone). */
    public ArrayList<Segment> savedThumbs = null;
    public boolean thumbsFiltered = false;
    /** The strip follows the playhead. */
    public boolean autoScrollOn = false;
    /** The timeline cursor in timeline pixels from the video start (-1: none yet), and the last whole pixel drawn. */
    public float playheadPosition = -1;
    public int playheadPixels = 0;
    /** Seconds that one thumb width shows. */
    public static float secondsPerThumb = 5;
    /** The caption text being typed. */
    public static String captionText = "";
    public ArrayList<Integer> recentColors = null;
    /** A view shown over the editor, refreshed when the editor comes back; none in this version. */
    public View overlayView = null;
    /** An audio-only preview plays; the preview's play button stops it. */
    public boolean audioPreviewing = false;
    /** The play button was pressed inside the music. */
    public boolean audioInRange = false;
    /** What the animation and text panels put back on cancel. */
    public VideoSettings animationPanel = new VideoSettings(null);
    public TextStyle textPanel = new TextStyle();
    public Animation slideIn;
    /** 110 when the thumbnail menu could not be shown. */
    public int errorCode = 0;
    /** The preview frame, its renderer, the image of the segment shown and that of the next one. */
    public Bitmap previewBitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
    /**
     * Built with this activity while the fields are set up, before onCreate runs.
     */
    public PreviewRenderer renderer = new PreviewRenderer(this);
    public Bitmap currentImage = null;
    public Bitmap cachedImage = null;
    public String cachedImagePath = null;

    /** The image at index, or null when there is none. */
    public Segment getThumb(int index)
    {
        // An index out of range, negative or past the end, gives null instead of throwing.
        return index < 0 || index >= thumbs.size() ? null : thumbs.get(index);
    }

    public float secondsToPixels(float seconds)
    {
        // Example: with secondsPerThumb 5 and thumbWidthPx 100, 2.5 s is 50 px; pixelsToSeconds
        // does the reverse.
        return seconds / secondsPerThumb * thumbWidthPx;
    }

    public float pixelsToSeconds(float pixels)
    {
        return pixels / thumbWidthPx * secondsPerThumb;
    }

    /** Each image starts where the one before it ends. */
    public void syncThumbs()
    {
        float start = 0;
        for (Segment thumb : thumbs)
        {
            // Example: durations 3, 2 and 4 give start times 0, 3 and 5.
            thumb.startTime = start;
            start += thumb.duration;
        }
    }

    /** Each thumb is as wide as its duration on the timeline. */
    public void recalcLayout()
    {
        // Rounded to whole pixels, so 3 s at 100 px per 5 s is 60 px.
        for (Segment thumb : thumbs) thumb.thumbWidth = Math.round(secondsToPixels(thumb.duration));
    }

    /** The toolbar's items are made again for the screen's state. */
    public void refreshViews()
    {
        invalidateOptionsMenu();
    }

    /** -1 selects nothing and leaves an empty project. */
    public void setSelectedIndex(int index)
    {
        // Any other index does nothing here.
        if (index == -1) thumbs.clear();
    }

    /** Stops the preview and the song. */
    public void stopPlayback()
    {
        ((EditorFragment) currentFragment).previewController.pause();
        // Needs the editor on screen; the song is paused only when there is one.
        if (audioController != null) audioController.pausePlayback();
    }

    /** The centre of the image fitted into the preview frame: where a zoom looks by default. */
    public Point getThumbCentre(Segment thumb)
    {
        RectF fitted = new RectF();
        // Fitted into the 320x200 preview frame, so the point is in fitted-image pixels as
        // computeOffset expects. A 1000x500 image fits to 320x160 and gives (160, 80).
        FrameRenderer.fitImage(previewBitmap.getWidth(), previewBitmap.getHeight(), thumb.size.x, thumb.size.y, fitted);
        return new Point((int) (fitted.width() / 2), (int) (fitted.height() / 2));
    }

    /** Loads the thumb's image for the preview: 30 shows it, 20 keeps it for the next segment. */
    public void loadThumbImage(EditorFragment editor, Segment thumb, int purpose)
    {
        GlideFrameLoader loader = new GlideFrameLoader();
        loader.fragment = editor;
        loader.listener = frameListener;
        loader.purpose = purpose;
        loader.path = thumb.path;
        // The image is loaded at the preview frame's size.
        loader.size = new IntPair(previewBitmap.getWidth(), previewBitmap.getHeight());
        loader.run();
    }

    // GlideFrameLoader hands the purpose back in the ImageItem.
    private final FrameListener frameListener = item ->
    {
        // Any purpose other than 30 only fills the cache for the next segment.
        if (item.purpose != 30)
        {
            cachedImage = item.bitmap;
            cachedImagePath = item.path;
            return;
        }
        currentImage = item.bitmap;
        // The image is drawn at once only when the editor and its preview controller exist;
        // otherwise it waits in currentImage.
        if (currentFragment instanceof EditorFragment && ((EditorFragment) currentFragment).previewController != null)
        {
            PreviewView screen = ((EditorFragment) currentFragment).previewController.previewScreen;
            screen.drawFrame(currentImage, screen.progress);
        }
    };

    /** Gives each image a new animation, its effects picked at random from the panel's. */
    public void refreshAnimations()
    {
        int[] starts = {0, 3, 8, 1, 10, 7, 9};
        int[] ends = {0, 4, 2};
        Random random = new Random();
        for (Segment thumb : thumbs)
        {
            thumb.settings = new VideoSettings(thumb);
            // The focus starts at the fitted image's centre, which gives no zoom shift.
            thumb.settings.setFocus(getThumbCentre(thumb));
            thumb.settings.enterEffect = starts[random.nextInt(starts.length)];
            // An intro lasts 0.5 s unless its effect is 0, which gets none, and exits follow the
            // same rule.
            thumb.settings.enterDuration = thumb.settings.enterEffect == 0 ? 0 : 0.5f;
            // nextInt(2) gives 0 or 1, so the main effect is 5 or 6.
            thumb.settings.duringEffect = 5 + random.nextInt(2);
            thumb.settings.exitEffect = ends[random.nextInt(ends.length)];
            thumb.settings.exitDuration = thumb.settings.exitEffect == 0 ? 0 : 0.5f;
        }
        ((EditorFragment) currentFragment).previewController.refreshScreen();
    }

    /** The exit confirmation: yes closes the app. */
    public static class ExitConfirmListener implements DialogCallbacks
    {
        final MainActivity activity;

        public ExitConfirmListener(MainActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onOk()
        {
            JNI.initialize();
            activity.finish();
        }

        @Override
        public void onCancel()
        {
            // Only dismisses; onDismiss then clears confirmDialog.
            activity.confirmDialog.dismiss();
        }

        @Override
        public void onDismiss()
        {
            activity.confirmDialog = null;
        }
    }

    /** The folder of VideoRenderer's intermediate file (VideoRenderer.useTempFile). */
    public static File workDir = null;
    /** The render worker's notification that opened the app: 1 while rendering, 2 when done ("sfn"). */
    public int savedState = 0;

    /** Builds the screen again, from its saved state. */
    public void reload()
    {
        // recreate runs onCreate again with a saved state, so the fragment on screen is restored
        // instead of HOME.
        recreate();
    }
}

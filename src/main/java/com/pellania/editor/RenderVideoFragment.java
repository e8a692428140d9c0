/*
 * Runs the render screen and then shows the finished video. When this screen is set up it either
 * shows a video that has already been rendered, held in the static MainActivity.createdVideoUri,
 * or it starts a new render. A new render first replaces the audio segments with one fade-in and
 * one fade-out, then installs an ExportListener that drives the progress bar and switches to the
 * result panel, then marks rendering and starts the project save task. Cancelling, either from the
 * button or from Back while rendering, pauses the renderer through static VideoRendererService
 * flags while a confirm dialog is open. When not rendering, Back may show an interstitial, limited
 * by a counter, elapsed time and a daily cap.
 */
package com.pellania.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.pellania.audio.WaveformController;
import com.pellania.audiofx.FadeInEffect;
import com.pellania.audiofx.FadeOutEffect;
import com.pellania.dialogs.DialogCallbacks;
import com.pellania.imagestovideo.ExportListener;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.ProjectSaver;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.VideoRendererService;
import com.pellania.imagestovideo.RenderSettings;

import java.io.File;
import java.util.Locale;

public final class RenderVideoFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance: it is set false in onPause and set back to true
     * at the end of onResume.
     */
    public static boolean isActive = true;
    ImageView thumbnailImage;
    TextView leftText;
    TextView rightText;
    ProgressBar progressBar;
    MainActivity activity;
    View rootView = null;
    /**
     * Set only by showRenderedVideo. When not rendering, onResume reads it to decide whether the
     * result still has to be shown or My Videos opened.
     */
    private boolean thumbnailLoaded = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_render_video, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity and root view are cached here because the click listener and the export
        // callbacks use them later; the view lookups below rely on the layout inflated in
        // onCreateView.
        activity = (MainActivity) getActivity();
        rootView = getView();

        setupActionBar();

        progressBar = rootView.findViewById(R.id.bar);
        leftText = rootView.findViewById(R.id.left_text);
        rightText = rootView.findViewById(R.id.right_text);
        thumbnailImage = rootView.findViewById(R.id.thumbnail_image);

        // Progress is set in whole percent, so a maximum of 100 matches the value onProgress
        // computes.
        progressBar.setMax(100);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();

                if (id == R.id.video_play) {
                    Uri videoUri = MainActivity.createdVideoUri;

                    if (videoUri == null) {
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A file-scheme URI is turned into a content URI under the provider authority
                    // so the receiving app can read it through the read grant added below; other
                    // schemes are passed on unchanged.
                    if (videoUri.getScheme().equals("file")) {
                        videoUri = FileProvider.getUriForFile(activity, "com.pellania.imagestovideo.provider", new File(videoUri.getPath()));
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, videoUri);
                    // setDataAndType sets the data again, together with the video MIME type, so
                    // the viewer can be matched by type.
                    i.setDataAndType(videoUri, "video/*");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(i);

                } else if (id == R.id.video_share) {
                    Uri videoUri = MainActivity.createdVideoUri;
                    if (videoUri.getScheme().equals("file")) {
                        videoUri = FileProvider.getUriForFile(activity, "com.pellania.imagestovideo.provider", new File(videoUri.getPath()));
                    }

                    Intent videoIntent = new Intent(Intent.ACTION_SEND);
                    videoIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    videoIntent.setType("video/*");
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(videoIntent, activity.getString(R.string.share_with)));

                } else if (id == R.id.cancel_creation) {
                    cancelRendering();
                } else if (id == R.id.goto_my_videos) {
                    openScreen("MY_VIDEOS");
                }
            }
        };

        rootView.findViewById(R.id.video_play).setOnClickListener(listener);
        rootView.findViewById(R.id.video_share).setOnClickListener(listener);
        rootView.findViewById(R.id.goto_my_videos).setOnClickListener(listener);
        rootView.findViewById(R.id.cancel_creation).setOnClickListener(listener);

        // This replaces the app-name title that setupActionBar set just above with the video's
        // base name.
        activity.setTitle(RenderSettings.videoBaseName);

        // The thumbnail area is forced left-to-right whatever the locale's direction.
        ViewCompat.setLayoutDirection(rootView.findViewById(R.id.video_thumb), ViewCompat.LAYOUT_DIRECTION_LTR);

        // A non-null URI means a render has already finished, so its result is shown and no new
        // render is started.
        if (MainActivity.createdVideoUri != null) {
            showRenderedVideo(MainActivity.createdVideoUri);

        } else {

            // Rebuilds the audio effects: every existing segment is cleared and only a fade-in and
            // a fade-out are added, both placed around the selected range.
            if (activity.audioController != null) {
                WaveformController controller = activity.audioController;
                controller.addRegionsToView();
                controller.allSegments.clear();
                int maxFadeSamples = controller.source.totalSamples / 2;
                float desiredDur = 0.5f;
                float dur = controller.getDuration();
                // Fade length by clip duration: over 4 s gives 0.5 s, over 2 s up to 4 s gives
                // 0.25 s, otherwise one eighth of the duration. For example, a 1.6 s clip gets 0.2
                // s, which is 8820 samples at 44100 Hz.
                if (dur > 4) desiredDur = 0.5f;
                else if (dur > 2) desiredDur = 0.25f;
                else desiredDur = dur / 8;
                int samplesFade = (int) (desiredDur * controller.source.sampleRate);

                // The fade is capped at half of the source's samples, so with 10000 samples in
                // total a fade can be at most 5000.
                if (samplesFade > maxFadeSamples) samplesFade = maxFadeSamples;
                // 25 ms of samples, for example 1102 at 44100 Hz. The range is widened by this
                // amount on both sides before clamping.
                int handleSize = (int) (0.025f * controller.source.sampleRate);
                int constrainBegin = controller.waveform.pixelsToSamples(controller.startSample) - handleSize;
                int constrainEnd = controller.waveform.pixelsToSamples(controller.endSample) + handleSize;

                // The start is clamped to zero and the end to the source's length.
                if (constrainBegin < 0) constrainBegin = 0;
                if (constrainEnd > controller.source.totalSamples) constrainEnd = controller.source.totalSamples;

                // The fade-in starts at the range start and lasts samplesFade; the fade-out ends
                // exactly at the range end.
                FadeInEffect inEffect = new FadeInEffect(constrainBegin, constrainBegin + samplesFade);

                FadeOutEffect outEffect = new FadeOutEffect(constrainEnd - samplesFade, constrainEnd);

                controller.allSegments.add(inEffect);
                controller.allSegments.add(outEffect);

                // After the segment list changes, the region list, the view, the envelope and
                // playback are refreshed in this order, and only then are the changes applied to
                // the audio.
                controller.refreshRegionList();
                controller.removeRegionsFromView();
                controller.updateEnvelopePath();

                controller.updatePlayback();
                MainActivity.applyAudioChanges(activity.audioController);
            }

            activity.exportListener = new ExportListener() {
                @Override
                public void onStart() {
                    // When export starts, the screen returns to the previous fragment and render
                    // mode is left.
                    activity.showFragment(getBackFragment());
                    activity.exitRenderMode();
                }

                @Override
                public void onComplete(Uri videoUri) {
                    // A null URI means no video was produced, so My Videos is opened instead of
                    // the result panel.
                    if (videoUri != null) {
                        showRenderedVideo(videoUri);
                    } else {
                        openScreen("MY_VIDEOS");
                    }

                    activity.exitRenderMode();
                }

                @Override
                public void onProgress(final int frame) {
                    // Progress is frame over frameCount in float. For example, 150 of 600
                    // gives 25%. A frameCount of 0 gives Infinity or NaN rather than an
                    // exception.
                    float percentage = (frame / (RenderSettings.frameCount * 1.0f)) * 100;

                    // The cast truncates, so 99.9 shows as 99, and 100 is reached only when frame
                    // equals frameCount.
                    progressBar.setProgress((int) percentage);
                    int intPercentage = (int) percentage;
                    leftText.setText(String.format(Locale.US, "%d%%", intPercentage));
                    rightText.setText(String.format(Locale.US, "%d/%d", frame, RenderSettings.frameCount));
                }
            };

            FileUtils.putBooleanPref(activity, "has_google_photos", activity.hasGooglePhotos());
            // Rendering is flagged and render mode entered before the save task starts, so
            // onResume and onBackPressed see the rendering state from then on.
            MainActivity.setRendering(activity, true);
            activity.enterRenderMode();
            activity.refreshViews();
            ProjectSaver saver = new ProjectSaver(activity);
            // SaveTask is an inner class of ProjectSaver, so it needs the saver instance created
            // here.
            saver.new SaveTask().execute();
        }
    }

    @Override
    public final void onBackPressed() {
        // While rendering, Back never leaves the screen; it asks for confirmation to cancel
        // instead.
        if (MainActivity.isRendering(activity)) {
            cancelRendering();
        } else {
            boolean showingInterstitial = false;
            // A value of -1 means the time has not been read yet, so it is loaded from
            // preferences, defaulting to 0.
            if (activity.lastInterstitialTime == -1) activity.lastInterstitialTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("last_inters_time", 0);
            float numMinutesAgo = (System.currentTimeMillis() - activity.lastInterstitialTime) / 1000f / 60f;
            float hrsAgo = numMinutesAgo / 60f;

            // After more than 24 hours, the daily count resets, the counter is set to the interval
            // so the modulo test passes, the time is saved, and the elapsed minutes are zeroed so
            // the 30-minute rule does not also apply.
            if (hrsAgo > 24) {
                activity.interstitialsToday = 0;
                activity.interstitialCounter = activity.interstitialInterval;
                activity.lastInterstitialTime = System.currentTimeMillis();
                FileUtils.putLongPref(activity, "last_inters_time", activity.lastInterstitialTime);
                numMinutesAgo = 0;
            }

            boolean loaded = activity.interstitial != null && activity.interstitial.ad.isLoaded();
            // An interstitial shows only if one is loaded, the counter is a multiple of the
            // interval or more than 30 minutes have passed, and fewer than 5 have been shown
            // today. For example, with an interval of 3, a counter of 6 qualifies.
            if (loaded && (activity.interstitialCounter % activity.interstitialInterval == 0 || numMinutesAgo > 30)) {
                if (activity.interstitialsToday < 5) {
                    activity.interstitial.show();
                    activity.interstitialsToday++;
                    activity.interstitialCounter++;

                    // After a time-triggered show, the counter can land on a multiple. For
                    // example, with interval 3 it goes from 5 to 6, and this bump takes it to 7,
                    // so the count rule does not fire on the very next Back.
                    if (activity.interstitialCounter % activity.interstitialInterval == 0) activity.interstitialCounter++;

                    activity.lastInterstitialTime = System.currentTimeMillis();
                    FileUtils.putLongPref(activity, "last_inters_time", activity.lastInterstitialTime);

                    showingInterstitial = true;
                }
            }

            // The previous fragment is shown only if no interstitial was shown.
            if (!showingInterstitial) {
                activity.showFragment(getBackFragment());
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When returning while not rendering and the result is not yet on screen, this shows the
        // stored video or, if there is none, opens My Videos.
        if (MainActivity.isRendering(activity)) {
            activity.enterRenderMode();
        } else {
            activity.refreshViews();
            if (!thumbnailLoaded) {
                if (MainActivity.createdVideoUri != null) {
                    showRenderedVideo(MainActivity.createdVideoUri);
                } else {
                    openScreen("MY_VIDEOS");
                }
            }
        }
        isActive = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void setupActionBar() {
        MainActivity activity = (MainActivity) getActivity();
        // Registers this fragment as the activity's current one before the action bar is updated.
        activity.currentFragment = this;
        activity.setTitle(R.string.app_name);
        activity.updateActionBar();
    }

    @Override
    public final void onHide() {
        activity.showFragment(getBackFragment());
    }

    @Override
    public final void openScreen(String to) {
        switch (to) {
            case "MY_VIDEOS":
                // Navigation happens only when requestPermission returns true for storage reading
                // with request code 30. Any other target string does nothing.
                if (activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 30))
                    activity.navigate("MY_VIDEOS", "HOME");
                break;
        }
    }

    private void showRenderedVideo(Uri videoUri) {
        // Stored statically, so a later setup or resume of this screen shows this video again
        // instead of rendering.
        MainActivity.createdVideoUri = videoUri;

        try {
            // Glide loads a bitmap of the video, center-cropped into the thumbnail. An exception
            // thrown here is only printed, and the panels still switch.
            Glide.with(this)
                    .asBitmap()
                    .load(videoUri)
                    .centerCrop()
                    .into(thumbnailImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each time a result is shown, the counter moves forward, which feeds the modulo test in
        // onBackPressed.
        activity.interstitialCounter++;
        rootView.findViewById(R.id.cv_creating_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.cv_created_panel).setVisibility(View.VISIBLE);

        thumbnailLoaded = true;
    }

    public final void cancelRendering() {
        // The render stays paused while the dialog is open. Every outcome clears the pause, but
        // only Yes sets cancelRequested.
        VideoRendererService.paused = true;
        activity.showConfirmDialog("", getString(R.string.cancel_video_creation), getString(R.string.yes), getString(R.string.no), new DialogCallbacks() {
            @Override
            public void onOk() {
                // The dialog is dismissed and its reference cleared only if the activity still
                // holds it.
                if (activity.confirmDialog != null) {
                    activity.confirmDialog.dismiss();
                    activity.confirmDialog = null;
                }
                VideoRendererService.cancelRequested = true;
                VideoRendererService.paused = false;
            }

            @Override
            public void onCancel() {
                VideoRendererService.paused = false;
                if (activity.confirmDialog != null) {
                    activity.confirmDialog.dismiss();
                    activity.confirmDialog = null;
                }
            }

            @Override
            public void onDismiss() {
                VideoRendererService.paused = false;
            }
        });
    }
}

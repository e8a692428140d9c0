/*
 * Drives the video-rendering screen: it inflates the layout into a binding, then either shows the
 * finished video's thumbnail or starts a new render. Starting a render writes the "rs" int
 * preference as 1, refreshes the worker helper and launches a RenderVideoTask in the fragment's
 * lifecycle scope. State is shared through MainActivity's static createdVideoUri, the "rs"
 * preference and the static resumed flag. updateProgress fills the progress card, and
 * showThumbnail swaps it for the finished panel. Going back while "rs" is 1 pauses the worker and
 * asks for confirmation. Opening "my videos" first needs a read permission, requested with code
 * 30.
 */
package com.pellania.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwnerKt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import prefs.AppPreferences;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import databinding.RenderVideoBinding;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.RenderSettings;
import com.pellania.imagestovideo.VideoRendererWorker;
import com.pellania.imagestovideo.WorkerHelper;

import java.io.File;

import base.BaseFragment;
import base.DialogActions;
import base.RenderVideoTask;
import base.RendererCallback;

import utils.ToastUtils;
import extensions.FragmentExtensions;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import kotlinx.coroutines.CoroutineStart;

import navigation.NavigationController;

import com.pellania.dialogs.AppDialogs;

public final class VideoRendererFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance: set true at the very end of onResume and false in
     * onPause.
     */
    public static boolean resumed = false;
    public RenderVideoBinding binding;
    public int pendingRequest = -1;
    /**
     * When true, onResume reloads the activity instead of preparing for a render; onViewCreated
     * clears it.
     */
    public boolean reloadPending = false;
    /**
     * Set by showThumbnail so that onResume does not show the thumbnail or navigate away a second
     * time.
     */
    public boolean created = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned root.
        View view = inflater.inflate(R.layout.fr_render_video, container, false);
        // Each nested check sets missingId before its lookup, so the exception names the first
        // view that is absent. For example, if the bar is missing, the first check passes,
        // missingId becomes R.id.bar, and the bar check fails with that id.
        int missingId = R.id.available_space;
        TextView availableSpace = view.findViewById(R.id.available_space);
        if (availableSpace != null) {
            missingId = R.id.bar;
            ProgressBar bar = view.findViewById(R.id.bar);
            if (bar != null) {
                missingId = R.id.cancel;
                Button cancel = view.findViewById(R.id.cancel);
                if (cancel != null) {
                    missingId = R.id.continue_button;
                    Button continueButton = view.findViewById(R.id.continue_button);
                    if (continueButton != null) {
                        missingId = R.id.cv_created_panel;
                        ConstraintLayout createdPanel = view.findViewById(R.id.cv_created_panel);
                        if (createdPanel != null) {
                            missingId = R.id.cv_creating_panel;
                            CardView creatingPanel = view.findViewById(R.id.cv_creating_panel);
                            if (creatingPanel != null) {
                                missingId = R.id.left_text;
                                TextView leftText = view.findViewById(R.id.left_text);
                                if (leftText != null) {
                                    missingId = R.id.main_centered_container;
                                    LinearLayout centeredContainer = view.findViewById(R.id.main_centered_container);
                                    if (centeredContainer != null) {
                                        missingId = R.id.progress_title;
                                        TextView progressTitle = view.findViewById(R.id.progress_title);
                                        if (progressTitle != null) {
                                            missingId = R.id.right_text;
                                            TextView rightText = view.findViewById(R.id.right_text);
                                            if (rightText != null) {
                                                missingId = R.id.thumbnail_image;
                                                ImageView thumbnail = view.findViewById(R.id.thumbnail_image);
                                                if (thumbnail != null) {
                                                    missingId = R.id.thumbnail_image_fg;
                                                    View thumbnailForeground = view.findViewById(R.id.thumbnail_image_fg);
                                                    if (thumbnailForeground != null) {
                                                        missingId = R.id.video_share;
                                                        ImageButton videoShare = view.findViewById(R.id.video_share);
                                                        if (videoShare != null) {
                                                            // The cast assumes the layout's root is a
                                                            // ScrollView; any other root type throws
                                                            // ClassCastException.
                                                            ScrollView root = (ScrollView) view;
                                                            binding = new RenderVideoBinding(root, availableSpace, bar, cancel,
                                                                    continueButton, createdPanel, creatingPanel, leftText,
                                                                    centeredContainer, progressTitle, rightText, thumbnail,
                                                                    thumbnailForeground, videoShare, 3);
                                                            return root;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName yields the "package:type/entry" form of the id for the message.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is valid only between onCreateView and onDestroyView; anything that touches
        // it, such as updateProgress or showThumbnail, must run while the view exists.
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending reload takes precedence over every render-state check below.
        if (reloadPending) {
            ((MainActivity) requireActivity()).reload();
        } else {
            ((MainActivity) requireActivity()).prepareForRender();
            Context applicationContext = requireActivity().getApplicationContext();
            // Render state 1 means a video is still being created
            if (FileUtils.getIntPref(applicationContext, "rs", 3) != 1) {
                WorkerHelper.refresh(requireActivity().getApplicationContext());
                if (!created) {
                    Uri uri = MainActivity.createdVideoUri;
                    if (uri != null) {
                        showThumbnail(uri);
                    } else {
                        onNavigate(R.id.destination_my_videos);
                    }
                }
            }
        }
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the state is restored and the activity's savedState equals 2, the video URI ("cvu")
        // and base name ("cvt") are read back from preferences. The base name is read only when a
        // URI was stored.
        if (savedInstanceState != null && ((MainActivity) requireActivity()).savedState == 2) {
            String path = AppPreferences.get(requireActivity()).getString("cvu", null);
            if (path != null) {
                MainActivity.createdVideoUri = Uri.parse(path);
                RenderSettings.videoBaseName = AppPreferences.get(requireActivity()).getString("cvt", "");
            }
        }
        reloadPending = false;
        // A maximum of 100 lets progress values passed to updateProgress act as percentages.
        binding.bar.setMax(100);
        // One listener serves all four clickable views.
        ScreenClickListener clickListener = new ScreenClickListener(this, 21);
        binding.thumbnailForeground.setOnClickListener(clickListener);
        binding.videoShare.setOnClickListener(clickListener);
        binding.cancel.setOnClickListener(clickListener);
        binding.continueButton.setOnClickListener(clickListener);
        // The title depends on the base name that may have been restored above, so the restore has
        // to run first.
        requireActivity().setTitle(RenderSettings.videoBaseName);
        ((MainActivity) requireActivity()).enterRenderMode();
        Uri uri = MainActivity.createdVideoUri;
        if (uri != null) {
            showThumbnail(uri);
        } else {
            // Check available space
            File fileSource = media.FileUtils.INSTANCE.getOutputFolder(requireActivity());
            long availableInternalStorage = fileSource.getFreeSpace();
            // Math.pow(2, 32) is 4294967296 bytes (4 GiB). With 3 GB free the warning is shown;
            // with 5 GB free it stays hidden.
            if (availableInternalStorage < (long) Math.pow(2.0, 32)) {
                String remaining = Formatter.formatFileSize(requireActivity(), availableInternalStorage);
                binding.availableSpace.setVisibility(View.VISIBLE);
                binding.availableSpace.setText(getString(R.string.available_space_x, remaining));
            }

            // Start video creation
            ((MainActivity) requireActivity()).showProgress(null, null);
            // "rs" is set to 1 before launching, so onResume and onBackPressed treat the render as
            // in progress from this point.
            FileUtils.putIntPref(requireActivity(), "rs", 1);
            WorkerHelper.refresh(requireActivity().getApplicationContext());
            // lifecycleScope ties the coroutine to the fragment's lifecycle, which cancels it when
            // the fragment is destroyed.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RenderVideoTask(this, null));
        }
    }

    @Override
    public void onNavigate(int actionId) {
        // This code has to match the check in onPermissionResult, which retries the navigation.
        int PERMISSION_REQUEST_CODE = 30;
        if (actionId == R.id.destination_my_videos) {
            NavigationController navController = FragmentExtensions.navController(this);
            // From API 33 video access uses READ_MEDIA_VIDEO; older versions use
            // READ_EXTERNAL_STORAGE.
            String actualPermission = Build.VERSION.SDK_INT >= 33
                    ? "android.permission.READ_MEDIA_VIDEO"
                    : "android.permission.READ_EXTERNAL_STORAGE";
            // Navigation happens here only when requestPermission returns true; otherwise it is
            // left to the code-30 branch of onPermissionResult.
            if (((MainActivity) requireActivity()).requestPermission(actualPermission, PERMISSION_REQUEST_CODE)) {
                Bundle bundle = new Bundle();
                navController.navigate(R.id.action_render_to_my_videos, bundle, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Context applicationContext = requireActivity().getApplicationContext();
        // Back is acted on only while a render is running (state 1); in any other state nothing
        // happens here.
        if (FileUtils.getIntPref(applicationContext, "rs", 3) == 1) {
            confirmCancel();
        }
    }

    @Override
    public void onPermissionResult(int requestCode) {
        if (requestCode == 30) {
            // postNavigate routes back into onNavigate for the "my videos" destination.
            BaseFragment.postNavigate(this, R.id.destination_my_videos);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent during rendering only shows a toast saying the named video is still in
        // progress.
        String message = getString(R.string.wildcard_still_in_progress, RenderSettings.videoBaseName);
        MainActivity activity = (MainActivity) requireActivity();
        ToastUtils.showToast(64, activity, Toast.makeText(activity, message, Toast.LENGTH_SHORT), Gravity.TOP, 0);
    }

    public void confirmCancel() {
        // The worker is paused before the dialog appears, so rendering holds while the user
        // decides. RendererCallback handles confirmation, and the DialogActions handlers cover
        // "no" and dismissal.
        VideoRendererWorker.Companion.setPaused(true);
        AppDialogs.INSTANCE.showConfirmation((MainActivity) requireActivity(),
                null,
                R.string.cancel_video_creation,
                null,
                null,
                new RendererCallback(this, 0),
                DialogActions.onNo,
                DialogActions.onDismiss);
    }

    public void showThumbnail(Uri uri) {
        // Stored statically so that onResume and a recreated view can show the same video again.
        MainActivity.createdVideoUri = uri;

        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

        try {
            // A file path is preferred when one can be resolved; otherwise Glide loads the content
            // URI directly. Both branches fall back to the play-icon drawable if loading fails.
            String path = FileUtils.getFilePath(requireActivity(), uri);
            if (path == null) {
                RequestManager glide = Glide.with(this);
                DrawableTransitionOptions transition = DrawableTransitionOptions.with(factory);
                glide.asDrawable()
                        .load(uri)
                        .transition(transition)
                        .error(R.drawable.ic_play_circle_outline_24dp)
                        .into(binding.thumbnail);
            } else {
                RequestManager glide = Glide.with(this);
                DrawableTransitionOptions transition = DrawableTransitionOptions.with(factory);
                glide.asDrawable()
                        .load(path)
                        .transition(transition)
                        .error(R.drawable.ic_play_circle_outline_24dp)
                        .into(binding.thumbnail);
            }
        } catch (Exception e) {
            // Failures from path resolution or Glide are only logged, so the panels below still
            // switch.
            e.printStackTrace();
        }

        // Hides the progress card and shows the finished-video panel; created then stops onResume
        // from repeating this.
        binding.creatingPanel.setVisibility(View.GONE);
        binding.createdPanel.setVisibility(View.VISIBLE);
        created = true;
    }

    /**
     * Sets the title, the bar value (out of the maximum of 100 set in onViewCreated) and the two
     * text labels as given, without formatting.
     */
    public void updateProgress(String title, int progress, String percentage, String remaining) {
        binding.progressTitle.setText(title);
        binding.bar.setProgress(progress);
        binding.leftText.setText(percentage);
        binding.rightText.setText(remaining);
    }
}

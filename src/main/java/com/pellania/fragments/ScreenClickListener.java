/*
 * Dispatches View clicks for several screens from one listener class. The constructor stores a
 * screen object and a which code, and onClick casts the screen to the fragment class that code
 * expects before acting on it. The picker and render cases also branch on the clicked view's id:
 * they launch the camera, a gallery or photo-app pick or the grid's selection, or they ask to
 * cancel, navigate, or view or share the last created video. The privacy case opens a web page
 * chosen by the device's language.
 */
package com.pellania.fragments;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.pellania.imagestovideo.R;

/**
 * The app's click listeners of several screens, told apart by which: 17 the song list's open-file
 * button, 18 the help's privacy policy, 19 the image picker's buttons, 21 the other-version render
 * screen's buttons.
 */
public final class ScreenClickListener implements View.OnClickListener
{
    /**
     * Typed as Object and cast in onClick, so a which code paired with another fragment type
     * throws ClassCastException.
     */
    private final Object screen;
    private final int which;

    public ScreenClickListener(Object screen, int which)
    {
        this.screen = screen;
        this.which = which;
    }

    @Override
    public void onClick(View view)
    {
        // Unknown codes reach default and do nothing.
        switch (which)
        {
            case 17:
                // the song document picker of the other-version Choose Song screen
                ((ChooseSongFragment) screen).pickSongLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"));
                break;
            case 18:
                onPrivacyClick((HelpFragment) screen);
                break;
            case 19:
                onPickerClick((ImagePickerFragment) screen, view.getId());
                break;
            case 21:
                onRenderClick((VideoRendererFragment) screen, view.getId());
                break;
            default:
                break;
        }
    }

    /**
     * Camera, gallery and Google Photos start their app; OK adds the images selected in the grid.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void onPickerClick(ImagePickerFragment fragment, int id)
    {
        // The camera writes the photo straight to the uri from createCameraImageUri, so it gets
        // the write grant; the result comes back to the fragment with request code 20.
        if (id == R.id.fab_from_camera)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.createCameraImageUri());
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fragment.startActivityForResult(intent, 20);
        }
        else if (id == R.id.fab_from_gallery) ((ActivityResultLauncher) fragment.multiPickLauncher).launch("image/*");
        else if (id == R.id.fab_google_photos)
        {
            // setPackage limits ACTION_PICK to that one app's package, and EXTRA_ALLOW_MULTIPLE
            // asks it for several images.
            Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*").setPackage("com.google.android.apps.photos");
            ((ActivityResultLauncher) fragment.singlePickLauncher).launch(intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        }
        else if (id == R.id.fab_ok) fragment.addPickedImages(new java.util.ArrayList<>(fragment.adapter.getSelected()));
    }

    /**
     * The privacy policy in the device's language (the other-version Help screen's link).
     */
    private static void onPrivacyClick(HelpFragment fragment)
    {
        // The configuration's first locale gives the language code that is appended as the page's
        // hl query value.
        String language = fragment.getResources().getConfiguration().getLocales().get(0).getLanguage();
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.appmaker.example/policies/photos_to_video.php?hl=" + language)));
    }

    /**
     * The other-version render screen: cancel asks to stop the render, continue goes to My Videos,
     * the video's image plays it and share offers it (a file through the app's FileProvider).
     */
    private static void onRenderClick(VideoRendererFragment fragment, int id)
    {
        if (id == R.id.cancel) fragment.confirmCancel();
        else if (id == R.id.continue_button) fragment.onNavigate(R.id.destination_my_videos);
        else
        {
            android.net.Uri uri = com.pellania.imagestovideo.MainActivity.createdVideoUri;
            // A file: uri can't be handed to another app on recent Android versions, so it is
            // turned into a content: uri under the provider's authority.
            if ("file".equals(uri.getScheme()))
                uri = androidx.core.content.FileProvider.getUriForFile(fragment.requireContext(), "com.pellania.imagestovideo.provider", new java.io.File(uri.getPath()));
            Intent video = id == R.id.video_share
                    ? new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uri)
                    : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
            // The read grant lets the receiving app open the content: uri.
            video.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Share goes through a chooser titled share_with, and any other id opens the video
            // directly.
            fragment.startActivity(id == R.id.video_share ? Intent.createChooser(video, fragment.getString(R.string.share_with)) : video);
        }
    }
}

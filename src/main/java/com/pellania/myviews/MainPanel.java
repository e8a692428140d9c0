package com.pellania.myviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.internal.ads.ps1;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.ThumbnailsRecyclerView;

/**
 * Panel that inflates panel_main into itself and keeps typed references to its quick-menu buttons,
 * placeholders, reels, sound track and thumbnail list.
 */
public final class MainPanel extends ConstraintLayout {
    public ConstraintLayout quickMenuReel;
    public FrameLayout reelThumbnails;
    public FrameLayout reelMusic;
    public ImageView imagesPlaceholder;
    public ImageView musicPlaceholder;
    public ImageButton qmZoom;
    public ImageButton qmExport;
    public ImageButton qmAutoScroll;
    public ImageButton qmAddMusic;
    public ImageButton qmAddImages;
    public SoundTrackLayout soundTrackLayout;
    public ThumbnailsRecyclerView rvThumbnails;

    public MainPanel(Context context, AttributeSet attrs) {
        super((Context)context, attrs);
        ps1.f(context, "context");

        // Inflating with this as the root attaches the layout's views here, so the lookups below
        // search this panel's own tree and must come after it.
        inflate(getContext(), R.layout.panel_main, this);

        // Each view in panel_main must have the type it is cast to here, or construction throws
        // ClassCastException.
        View view = findViewById(R.id.quick_menu_reel);
        ps1.e(view, "findViewById(...)");
        setQuickMenuReel((ConstraintLayout)view);
        view = findViewById(R.id.reel_thumbnails);
        ps1.e(view, "findViewById(...)");
        setReelThumbnails((FrameLayout)view);
        view = findViewById(R.id.reel_music);
        ps1.e(view, "findViewById(...)");
        setReelMusic((FrameLayout)view);
        view = findViewById(R.id.images_placeholder);
        ps1.e(view, "findViewById(...)");
        setImagesPlaceholder((ImageView)view);
        view = findViewById(R.id.music_placeholder);
        ps1.e(view, "findViewById(...)");
        setMusicPlaceholder((ImageView)view);
        // The zoom button is looked up under qm_zoom_reel.
        view = findViewById(R.id.qm_zoom_reel);
        ps1.e(view, "findViewById(...)");
        setQmZoom((ImageButton)view);
        view = findViewById(R.id.qm_export);
        ps1.e(view, "findViewById(...)");
        setQmExport((ImageButton)view);
        view = findViewById(R.id.qm_auto_scroll);
        ps1.e(view, "findViewById(...)");
        setQmAutoScroll((ImageButton)view);
        view = findViewById(R.id.qm_add_music);
        ps1.e(view, "findViewById(...)");
        setQmAddMusic((ImageButton)view);
        view = findViewById(R.id.qm_add_images);
        ps1.e(view, "findViewById(...)");
        setQmAddImages((ImageButton)view);
        view = findViewById(R.id.sound_track_layout);
        ps1.e(view, "findViewById(...)");
        setSoundTrackLayout((SoundTrackLayout)view);
        view = findViewById(R.id.rv_thumbnails);
        ps1.e(view, "findViewById(...)");
        setRvThumbnails((ThumbnailsRecyclerView)view);
    }

    /**
     * A null field is never returned. ps1.r is called and then throw null runs, so the caller
     * always gets an exception instead. The constructor fills every field, but the fields are
     * public and can be reassigned directly, bypassing the setters.
     */
    public final ImageView getImagesPlaceholder() {
        ImageView imagesPlaceholder = this.imagesPlaceholder;
        if (imagesPlaceholder != null) {
            return imagesPlaceholder;
        }
        ps1.r("imagesPlaceholder");
        throw null;
    }

    public final ImageView getMusicPlaceholder() {
        ImageView musicPlaceholder = this.musicPlaceholder;
        if (musicPlaceholder != null) {
            return musicPlaceholder;
        }
        ps1.r("musicPlaceholder");
        throw null;
    }

    public final ImageButton getQmAddImages() {
        ImageButton qmAddImages = this.qmAddImages;
        if (qmAddImages != null) {
            return qmAddImages;
        }
        ps1.r("qmAddImages");
        throw null;
    }

    public final ImageButton getQmAddMusic() {
        ImageButton qmAddMusic = this.qmAddMusic;
        if (qmAddMusic != null) {
            return qmAddMusic;
        }
        ps1.r("qmAddMusic");
        throw null;
    }

    public final ImageButton getQmAutoScroll() {
        ImageButton qmAutoScroll = this.qmAutoScroll;
        if (qmAutoScroll != null) {
            return qmAutoScroll;
        }
        ps1.r("qmAutoScroll");
        throw null;
    }

    public final ImageButton getQmExport() {
        ImageButton qmExport = this.qmExport;
        if (qmExport != null) {
            return qmExport;
        }
        ps1.r("qmExport");
        throw null;
    }

    public final ImageButton getQmZoom() {
        ImageButton qmZoom = this.qmZoom;
        if (qmZoom != null) {
            return qmZoom;
        }
        ps1.r("qmZoom");
        throw null;
    }

    public final ConstraintLayout getQuickMenuReel() {
        ConstraintLayout quickMenuReel = this.quickMenuReel;
        if (quickMenuReel != null) {
            return quickMenuReel;
        }
        ps1.r("quickMenuReel");
        throw null;
    }

    public final FrameLayout getReelMusic() {
        FrameLayout reelMusic = this.reelMusic;
        if (reelMusic != null) {
            return reelMusic;
        }
        ps1.r("reelMusic");
        throw null;
    }

    public final FrameLayout getReelThumbnails() {
        FrameLayout reelThumbnails = this.reelThumbnails;
        if (reelThumbnails != null) {
            return reelThumbnails;
        }
        ps1.r("reelThumbnails");
        throw null;
    }

    /**
     * ThumbnailsRecyclerView chains calls such as invalidate and dispatchScrollOffset on this
     * result, relying on it never returning null.
     */
    public final ThumbnailsRecyclerView getRvThumbnails() {
        ThumbnailsRecyclerView rvThumbnails = this.rvThumbnails;
        if (rvThumbnails != null) {
            return rvThumbnails;
        }
        ps1.r("rvThumbnails");
        throw null;
    }

    public final SoundTrackLayout getSoundTrackLayout() {
        SoundTrackLayout soundTrackLayout = this.soundTrackLayout;
        if (soundTrackLayout != null) {
            return soundTrackLayout;
        }
        ps1.r("soundTrackLayout");
        throw null;
    }

    /**
     * The constructor fills every field through these setters. Replacing a view here changes only
     * the stored reference, not the panel's view tree, so the new view is not shown by this call.
     */
    public final void setImagesPlaceholder(ImageView imagesPlaceholder) {
        ps1.f(imagesPlaceholder, "<set-?>");
        this.imagesPlaceholder = imagesPlaceholder;
    }

    public final void setMusicPlaceholder(ImageView musicPlaceholder) {
        ps1.f(musicPlaceholder, "<set-?>");
        this.musicPlaceholder = musicPlaceholder;
    }

    public final void setQmAddImages(ImageButton qmAddImages) {
        ps1.f(qmAddImages, "<set-?>");
        this.qmAddImages = qmAddImages;
    }

    public final void setQmAddMusic(ImageButton qmAddMusic) {
        ps1.f(qmAddMusic, "<set-?>");
        this.qmAddMusic = qmAddMusic;
    }

    public final void setQmAutoScroll(ImageButton qmAutoScroll) {
        ps1.f(qmAutoScroll, "<set-?>");
        this.qmAutoScroll = qmAutoScroll;
    }

    public final void setQmExport(ImageButton qmExport) {
        ps1.f(qmExport, "<set-?>");
        this.qmExport = qmExport;
    }

    public final void setQmZoom(ImageButton qmZoom) {
        ps1.f(qmZoom, "<set-?>");
        this.qmZoom = qmZoom;
    }

    public final void setQuickMenuReel(ConstraintLayout quickMenuReel) {
        ps1.f(quickMenuReel, "<set-?>");
        this.quickMenuReel = quickMenuReel;
    }

    public final void setReelMusic(FrameLayout reelMusic) {
        ps1.f(reelMusic, "<set-?>");
        this.reelMusic = reelMusic;
    }

    public final void setReelThumbnails(FrameLayout reelThumbnails) {
        ps1.f(reelThumbnails, "<set-?>");
        this.reelThumbnails = reelThumbnails;
    }

    public final void setRvThumbnails(ThumbnailsRecyclerView rvThumbnails) {
        ps1.f(rvThumbnails, "<set-?>");
        this.rvThumbnails = rvThumbnails;
    }

    public final void setSoundTrackLayout(SoundTrackLayout soundTrackLayout) {
        ps1.f(soundTrackLayout, "<set-?>");
        this.soundTrackLayout = soundTrackLayout;
    }
}

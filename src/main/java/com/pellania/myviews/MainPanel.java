/*
 * Custom panel that inflates the panel_main layout into itself and binds twelve of its child views
 * to fields: a quick-menu container, five quick-menu buttons, the thumbnail and music reels with
 * their placeholders, the sound track layout and the thumbnail list. The constructor performs
 * every lookup, so the getters return views as soon as construction ends. Getters throw instead of
 * returning null, and setters reject null.
 */
package com.pellania.myviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.Intrinsics;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.ThumbnailsRecyclerView;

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
    /**
     * ThumbnailsRecyclerView reaches this list through fragment.getMainPanel().getRvThumbnails()
     * during each resize step and in its own onDraw.
     */
    public ThumbnailsRecyclerView rvThumbnails;

    public MainPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");

        // Inflating with this panel as root attaches the layout's views as its children. That must
        // happen before the lookups below, or they find nothing and the null checks throw.
        inflate(getContext(), R.layout.panel_main, this);

        // Each lookup follows the same steps: search this panel's tree by id, throw with a message
        // naming findViewById if the id is absent, then cast to the field's type. The cast throws
        // ClassCastException if the layout declares another view class for that id.
        View view = findViewById(R.id.quick_menu_reel);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQuickMenuReel((ConstraintLayout)view);
        view = findViewById(R.id.reel_thumbnails);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setReelThumbnails((FrameLayout)view);
        view = findViewById(R.id.reel_music);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setReelMusic((FrameLayout)view);
        view = findViewById(R.id.images_placeholder);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setImagesPlaceholder((ImageView)view);
        view = findViewById(R.id.music_placeholder);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setMusicPlaceholder((ImageView)view);
        // The qmZoom field is bound to the view with id qm_zoom_reel.
        view = findViewById(R.id.qm_zoom_reel);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQmZoom((ImageButton)view);
        view = findViewById(R.id.qm_export);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQmExport((ImageButton)view);
        view = findViewById(R.id.qm_auto_scroll);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQmAutoScroll((ImageButton)view);
        view = findViewById(R.id.qm_add_music);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQmAddMusic((ImageButton)view);
        view = findViewById(R.id.qm_add_images);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setQmAddImages((ImageButton)view);
        // SoundTrackLayout comes from this same package, so the layout must declare that class for
        // sound_track_layout.
        view = findViewById(R.id.sound_track_layout);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setSoundTrackLayout((SoundTrackLayout)view);
        // The layout must declare this id as a ThumbnailsRecyclerView.
        view = findViewById(R.id.rv_thumbnails);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        setRvThumbnails((ThumbnailsRecyclerView)view);
    }

    /**
     * A null field is never returned. Intrinsics.throwUninitializedPropertyAccessException is
     * called and then throw null runs, so the caller always gets an exception instead. The constructor fills every field, but the fields are
     * public and can be reassigned directly, bypassing the setters.
     */
    public final ImageView getImagesPlaceholder() {
        ImageView imagesPlaceholder = this.imagesPlaceholder;
        if (imagesPlaceholder != null) {
            return imagesPlaceholder;
        }
        Intrinsics.throwUninitializedPropertyAccessException("imagesPlaceholder");
        throw null;
    }

    /**
     * Reading the field into a local means the null check and the return see the same value. throw
     * null follows the exception helper so this path ends without a return value, as Java requires
     * every path to return or throw.
     */
    public final ImageView getMusicPlaceholder() {
        ImageView musicPlaceholder = this.musicPlaceholder;
        if (musicPlaceholder != null) {
            return musicPlaceholder;
        }
        Intrinsics.throwUninitializedPropertyAccessException("musicPlaceholder");
        throw null;
    }

    /**
     * As with every getter here, the exception carries the field name, qmAddImages, which points
     * to the binding that is missing.
     */
    public final ImageButton getQmAddImages() {
        ImageButton qmAddImages = this.qmAddImages;
        if (qmAddImages != null) {
            return qmAddImages;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qmAddImages");
        throw null;
    }

    public final ImageButton getQmAddMusic() {
        ImageButton qmAddMusic = this.qmAddMusic;
        if (qmAddMusic != null) {
            return qmAddMusic;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qmAddMusic");
        throw null;
    }

    /**
     * Same checked read for the auto-scroll button.
     */
    public final ImageButton getQmAutoScroll() {
        ImageButton qmAutoScroll = this.qmAutoScroll;
        if (qmAutoScroll != null) {
            return qmAutoScroll;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qmAutoScroll");
        throw null;
    }

    public final ImageButton getQmExport() {
        ImageButton qmExport = this.qmExport;
        if (qmExport != null) {
            return qmExport;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qmExport");
        throw null;
    }

    public final ImageButton getQmZoom() {
        ImageButton qmZoom = this.qmZoom;
        if (qmZoom != null) {
            return qmZoom;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qmZoom");
        throw null;
    }

    /**
     * Returns the quick-menu container found under quick_menu_reel.
     */
    public final ConstraintLayout getQuickMenuReel() {
        ConstraintLayout quickMenuReel = this.quickMenuReel;
        if (quickMenuReel != null) {
            return quickMenuReel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("quickMenuReel");
        throw null;
    }

    public final FrameLayout getReelMusic() {
        FrameLayout reelMusic = this.reelMusic;
        if (reelMusic != null) {
            return reelMusic;
        }
        Intrinsics.throwUninitializedPropertyAccessException("reelMusic");
        throw null;
    }

    /**
     * Returns the frame bound to reel_thumbnails; it is a separate field from rvThumbnails.
     */
    public final FrameLayout getReelThumbnails() {
        FrameLayout reelThumbnails = this.reelThumbnails;
        if (reelThumbnails != null) {
            return reelThumbnails;
        }
        Intrinsics.throwUninitializedPropertyAccessException("reelThumbnails");
        throw null;
    }

    /**
     * Callers in ThumbnailsRecyclerView chain straight off this result, so an unset field surfaces
     * there as the exception thrown here.
     */
    public final ThumbnailsRecyclerView getRvThumbnails() {
        ThumbnailsRecyclerView rvThumbnails = this.rvThumbnails;
        if (rvThumbnails != null) {
            return rvThumbnails;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rvThumbnails");
        throw null;
    }

    public final SoundTrackLayout getSoundTrackLayout() {
        SoundTrackLayout soundTrackLayout = this.soundTrackLayout;
        if (soundTrackLayout != null) {
            return soundTrackLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("soundTrackLayout");
        throw null;
    }

    /**
     * Every setter rejects null through checkNotNullParameter, whose message names the parameter
     * <set-?>. A setter can therefore replace a view but never clear one.
     */
    public final void setImagesPlaceholder(ImageView imagesPlaceholder) {
        Intrinsics.checkNotNullParameter(imagesPlaceholder, "<set-?>");
        this.imagesPlaceholder = imagesPlaceholder;
    }

    public final void setMusicPlaceholder(ImageView musicPlaceholder) {
        Intrinsics.checkNotNullParameter(musicPlaceholder, "<set-?>");
        this.musicPlaceholder = musicPlaceholder;
    }

    public final void setQmAddImages(ImageButton qmAddImages) {
        Intrinsics.checkNotNullParameter(qmAddImages, "<set-?>");
        this.qmAddImages = qmAddImages;
    }

    public final void setQmAddMusic(ImageButton qmAddMusic) {
        Intrinsics.checkNotNullParameter(qmAddMusic, "<set-?>");
        this.qmAddMusic = qmAddMusic;
    }

    public final void setQmAutoScroll(ImageButton qmAutoScroll) {
        Intrinsics.checkNotNullParameter(qmAutoScroll, "<set-?>");
        this.qmAutoScroll = qmAutoScroll;
    }

    public final void setQmExport(ImageButton qmExport) {
        Intrinsics.checkNotNullParameter(qmExport, "<set-?>");
        this.qmExport = qmExport;
    }

    public final void setQmZoom(ImageButton qmZoom) {
        Intrinsics.checkNotNullParameter(qmZoom, "<set-?>");
        this.qmZoom = qmZoom;
    }

    public final void setQuickMenuReel(ConstraintLayout quickMenuReel) {
        Intrinsics.checkNotNullParameter(quickMenuReel, "<set-?>");
        this.quickMenuReel = quickMenuReel;
    }

    public final void setReelMusic(FrameLayout reelMusic) {
        Intrinsics.checkNotNullParameter(reelMusic, "<set-?>");
        this.reelMusic = reelMusic;
    }

    public final void setReelThumbnails(FrameLayout reelThumbnails) {
        Intrinsics.checkNotNullParameter(reelThumbnails, "<set-?>");
        this.reelThumbnails = reelThumbnails;
    }

    /**
     * Only the field changes and the inflated view tree stays as it was, so an instance passed
     * here need not be the list on screen.
     */
    public final void setRvThumbnails(ThumbnailsRecyclerView rvThumbnails) {
        Intrinsics.checkNotNullParameter(rvThumbnails, "<set-?>");
        this.rvThumbnails = rvThumbnails;
    }

    /**
     * Called once by the constructor with the view from sound_track_layout.
     */
    public final void setSoundTrackLayout(SoundTrackLayout soundTrackLayout) {
        Intrinsics.checkNotNullParameter(soundTrackLayout, "<set-?>");
        this.soundTrackLayout = soundTrackLayout;
    }
}

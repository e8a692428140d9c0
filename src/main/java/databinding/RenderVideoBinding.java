/*
 * Holds the render screen's views as final fields, each set once from the views handed to the
 * constructor, so one binding always points at one inflation of the layout. A new inflation needs
 * a new binding.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The views of fr_render_video that VideoRendererFragment uses (its view binding).
 */
public final class RenderVideoBinding
{
    public final ScrollView root;
    public final TextView availableSpace;
    public final Button cancel;
    public final Button continueButton;
    public final ConstraintLayout createdPanel;
    public final CardView creatingPanel;
    public final TextView leftText;
    public final LinearLayout centeredContainer;
    public final TextView progressTitle;
    public final TextView rightText;
    public final ImageView thumbnail;
    /**
     * Typed as a plain View, so any view class in the layout fits here.
     */
    public final View thumbnailForeground;
    public final ImageButton videoShare;
    public final ProgressBar bar;

    /**
     * Parameters run in a different order from the fields, with bar third. Several share a type,
     * such as the four text views and the two buttons, so a swapped argument still compiles and
     * wires the wrong view.
     */
    public RenderVideoBinding(ScrollView root, TextView availableSpace, ProgressBar bar, Button cancel, Button continueButton,
              ConstraintLayout createdPanel, CardView creatingPanel, TextView leftText, LinearLayout centeredContainer,
              TextView progressTitle, TextView rightText, ImageView thumbnail, View thumbnailForeground,
              ImageButton videoShare, int kind)
    {
        this.root = root;
        this.availableSpace = availableSpace;
        this.cancel = cancel;
        this.continueButton = continueButton;
        this.createdPanel = createdPanel;
        this.creatingPanel = creatingPanel;
        this.leftText = leftText;
        this.centeredContainer = centeredContainer;
        this.progressTitle = progressTitle;
        this.rightText = rightText;
        this.thumbnail = thumbnail;
        this.thumbnailForeground = thumbnailForeground;
        this.videoShare = videoShare;
        this.bar = bar;
    }
}

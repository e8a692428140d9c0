package com.google.android.gms.internal.ads;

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
 * The views of fr_render_video that VideoRendererFragment uses (its view binding; not an ads class).
 */
public final class gx
{
    public final ScrollView a;
    public final TextView b;
    public final Button c;
    public final Button d;
    public final ConstraintLayout e;
    public final CardView f;
    public final TextView g;
    public final LinearLayout h;
    public final TextView i;
    public final TextView j;
    public final ImageView k;
    public final View l;
    public final ImageButton m;
    public final ProgressBar o;

    public gx(ScrollView root, TextView availableSpace, ProgressBar bar, Button cancel, Button continueButton,
              ConstraintLayout createdPanel, CardView creatingPanel, TextView leftText, LinearLayout centeredContainer,
              TextView progressTitle, TextView rightText, ImageView thumbnail, View thumbnailForeground,
              ImageButton videoShare, int kind)
    {
        a = root;
        b = availableSpace;
        c = cancel;
        d = continueButton;
        e = createdPanel;
        f = creatingPanel;
        g = leftText;
        h = centeredContainer;
        i = progressTitle;
        j = rightText;
        k = thumbnail;
        l = thumbnailForeground;
        m = videoShare;
        o = bar;
    }
}

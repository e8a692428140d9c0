package com.pellania.imagestovideo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.internal.ads.ps1;

import actions.RulerAction;

/**
 * Text view that runs an optional RulerAction after each draw.
 */
public final class MyTextView extends AppCompatTextView {

    public RulerAction onDrawAction;

    public final RulerAction getOnDraw() {
        return onDrawAction;
    }

    public final void setOnDraw(RulerAction action) {
        onDrawAction = action;
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ps1.f(context, "context");
    }

    // Notifies the listener after every redraw
    @Override
    public final synchronized void onDraw(Canvas canvas) {
        ps1.f(canvas, "canvas");
        super.onDraw(canvas);
        // Read once so the check and the call see the same action even if setOnDraw runs
        // meanwhile.
        RulerAction action = onDrawAction;
        if (action != null) {
            ((RulerAction)action).invoke();
        }
    }
}

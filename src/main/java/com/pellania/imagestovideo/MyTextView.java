/*
 * Text view that calls an optional Kotlin Function0 callback after super.onDraw has rendered the
 * text. setOnDraw and getOnDraw write and read onDrawAction, and a null value means nothing runs.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

/**
 * Text view that runs an optional action after each draw.
 */
public final class MyTextView extends AppCompatTextView {

    public Function0 onDrawAction;

    public final Function0 getOnDraw() {
        return onDrawAction;
    }

    public final void setOnDraw(Function0 action) {
        onDrawAction = action;
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    // Notifies the listener after every redraw
    @Override
    public final synchronized void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Copying the field into a local keeps the null check and the call on the same object,
        // even if the unsynchronized setOnDraw replaces it at the same time.
        Function0 action = onDrawAction;
        if (action != null) {
            action.invoke();
        }
    }
}

/*
 * Image view whose onDraw does not call the superclass, so it draws nothing itself. Instead it
 * hands itself to onInvalidated on every draw pass, if a callback is set.
 */
package com.pellania.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

public final class ThumbnailImageView extends AppCompatImageView {
    /**
     * Called with this view as its only argument; while null, draw passes do nothing.
     */
    public Function1 onInvalidated;

    public ThumbnailImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNull(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Function1 callback = this.onInvalidated;
        if (callback != null) {
            callback.invoke(this);
        }
    }

    public final Function1 getOnInvalidated() {
        return this.onInvalidated;
    }

    public final void setOnInvalidated(Function1 listener) {
        this.onInvalidated = listener;
    }
}

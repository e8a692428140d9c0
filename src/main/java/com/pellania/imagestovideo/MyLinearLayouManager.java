/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at run time through a public
 * flag.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class MyLinearLayouManager extends LinearLayoutManager {

    /**
     * When set to false, the manager refuses vertical scrolling even if the base class would allow
     * it.
     */
    public boolean scrollEnabled = true;

    public MyLinearLayouManager(Context context) {
        super(context);
    }

    public MyLinearLayouManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MyLinearLayouManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both the flag and the base class must allow scrolling.
     */
    @Override
    public final boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

}

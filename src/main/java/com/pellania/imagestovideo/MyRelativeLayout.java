/*
 * RelativeLayout that caps its measured height at the cv_max_h dimension, which each constructor
 * reads. The width spec is passed on unchanged, and a cap of zero or less leaves the height spec
 * as it is.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

    int maxHeight;

    public MyRelativeLayout(Context context) {
        super(context);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Custom Height
        if (maxHeight > 0) {
            final int desiredHeight = maxHeight;

            final int height = MeasureSpec.getSize(heightMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // With a cap of 500: AT_MOST 800 becomes AT_MOST 500, UNSPECIFIED becomes AT_MOST 500,
            // and EXACTLY 800 becomes EXACTLY 500. A parent size of 300 stays 300 in either
            // bounded mode.
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, desiredHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, desiredHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

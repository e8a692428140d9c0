package com.pellania.imagestovideo;

import android.graphics.Bitmap;

public final class ImageItem {

    public Bitmap bitmap;
    public String path;
    public int width;
    public int height;

    /**
     * Height comes before width in the arguments.
     */
    public ImageItem(Bitmap b, String p, int h, int w) {
        bitmap = b;
        path = p;
        width = w;
        height = h;
    }
}

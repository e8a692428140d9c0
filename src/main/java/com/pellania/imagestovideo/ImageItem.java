package com.pellania.imagestovideo;

import android.graphics.Bitmap;

public final class ImageItem {

    public Bitmap bitmap;
    public String path;
    public int width;
    public int purpose;

    /**
     * The purpose comes before the width in the arguments.
     */
    public ImageItem(Bitmap b, String p, int purpose, int w) {
        bitmap = b;
        path = p;
        width = w;
        this.purpose = purpose;
    }
}

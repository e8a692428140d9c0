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
    public ImageItem(Bitmap bitmap, String path, int purpose, int width) {
        this.bitmap = bitmap;
        this.path = path;
        this.width = width;
        this.purpose = purpose;
    }
}

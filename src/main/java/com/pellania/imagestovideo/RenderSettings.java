/*
 * Holds global, mutable render options as static fields: frame rate, video size, output names,
 * audio paths and frame progress counters. outputFileName joins the base name and the extension.
 */
package com.pellania.imagestovideo;

public final class RenderSettings {
    public static int frameRate = 30;

    public static int videoWidth;
    public static int videoHeight = 360;

    public static String videoBaseName = "video";
    public static String fileBaseName = "darwinin";

    public static String fileExtension = ".mp4";

    public static String[] audioPaths;

    public static boolean hasAudio;
    public static int frameCount;
    public static int currentFrame;

    public static String outputFileName() {
        return fileBaseName + fileExtension;
    }
}

package com.pellania.imagestovideo;

/**
 * State shared by the other-version screens.
 */
public final class AppState
{
    /** Back from My Videos returns to the home screen. */
    public static boolean returnHome = false;
}

package com.google.android.gms.internal.ads;

/**
 * A video size, width a by height b (the render worker's, not an ads class).
 */
public final class f6_2
{
    public int a;
    public int b;

    public f6_2(int a, int b)
    {
        this.a = a;
        this.b = b;
    }
}

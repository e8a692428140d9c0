/*
 * A plain mutable pair; both fields are public and can be changed after construction.
 */
package media;

/**
 * A video size, width by height (the render worker's).
 */
public final class VideoSize
{
    public int width;
    public int height;

    public VideoSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}

package com.callavio.imgloader;

/**
 * A requested image size in pixels. A zero dimension is derived from the aspect ratio, and (0,0)
 * means the full size. The fields are public and may be changed by the holder.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A square of the given side.
     */
    public Size(int side) {
        this(side, side);
    }

    public Size(Size other) {
        this(other.width, other.height);
    }

    /**
     * Makes this size a square of the given side.
     */
    public void setSize(int side) {
        width = side;
        height = side;
    }
}

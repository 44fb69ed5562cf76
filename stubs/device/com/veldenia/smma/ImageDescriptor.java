/*
 * Stand-in for the recognition engine's frame description (part of its native SDK, which cannot
 * be had here): the upright size of a frame, the rotation that makes it upright, whether it is
 * mirrored, and the engine's code for its pixel layout.
 */
package com.veldenia.smma;

public class ImageDescriptor {
    public final int width;
    public final int height;
    public final int rotation;
    public final boolean mirrored;
    public final int format;

    public ImageDescriptor(int width, int height, int rotation, boolean mirrored, int format) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.format = format;
    }
}

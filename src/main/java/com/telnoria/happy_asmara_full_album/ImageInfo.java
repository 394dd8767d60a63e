/*
 * Holds a decoded bitmap with its source URI; width and height are read from the bitmap once, so
 * the bitmap must not be null.
 */
package com.telnoria.happy_asmara_full_album;

import android.graphics.Bitmap;

/**
 * A decoded image and where it came from.
 */
final class ImageInfo {
    final String uri;
    final int width;
    final int height;
    final Bitmap bitmap;

    ImageInfo(String uri, Bitmap bitmap) {
        this.uri = uri;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
    }
}

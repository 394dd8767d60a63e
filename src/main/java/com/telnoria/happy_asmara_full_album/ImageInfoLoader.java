/*
 * Each load call starts a new thread that opens the URI through the content resolver and decodes
 * it. It then posts either the bitmap or an error code to a main-looper handler, where the
 * Callback runs.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an image off the main thread and answers on it: the image, or -1 when it can't be read
 * and -3 when it is not an image.
 */
final class ImageInfoLoader {
    interface Callback {
        void onImageInfo(ImageInfo imageInfo);

        void onError(String uri, int error);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ImageInfoLoader(Context context) {
        // Only the application context is kept, so the loader's thread holds no Activity through
        // this field.
        this.context = context.getApplicationContext();
    }

    void load(final String uri, final Callback callback) {
        new Thread(() -> {
            Bitmap bitmap = null;
            // Stays -3 when decoding returns null without an exception; an exception while opening
            // or decoding turns it into -1.
            int error = -3;
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                error = -1;
            }
            final Bitmap image = bitmap;
            final int code = error;
            handler.post(() -> {
                if (image != null) {
                    callback.onImageInfo(new ImageInfo(uri, image));
                } else {
                    callback.onError(uri, code);
                }
            });
        }).start();
    }
}

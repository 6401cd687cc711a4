/*
 * Each call starts its own thread; on a network error or bytes that do not decode, only a log line
 * is written and the view keeps its image.
 */
package com.wellatro.newssdk.utils.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.wellatro.newssdk.utils.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread and sets it on the view on the main thread.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    public static void load(ImageView view, String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null, rather than throwing, for bytes that are not an
                // image.
                if (bitmap == null) {
                    Logger.log(TAG, "not an image: " + url);
                    return;
                }
                // Views may only change on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                Logger.log(TAG, "load failed: " + e + " " + url);
            }
        }).start();
    }
}

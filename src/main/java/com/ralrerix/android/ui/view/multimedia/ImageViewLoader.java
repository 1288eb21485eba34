/*
 * Receives image bytes from a load callback, decodes them to a bitmap in one of three ways, and
 * puts the result into an ImageView on the UI thread. It also hides an optional progress bar. The
 * view is held weakly, so a view that has already been collected is skipped.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;

import java.lang.ref.WeakReference;

public class ImageViewLoader implements ImageLoader.ImageLoadListener {

    /**
     * Held weakly so that a pending load does not keep the view alive.
     */
    private final WeakReference<ImageView> imageRef;
    private ProgressBar progressBar;
    private boolean downscale = false;
    private Activity activity;
    /**
     * Boxed so that null means no target size; only the four-argument constructor sets these.
     */
    private Integer targetWidth, targetHeight;


    public ImageViewLoader(ImageView imageView, Activity activity) {
        imageRef = new WeakReference<ImageView>(imageView);
        this.activity = activity;
    }

    public void setDownscale(boolean downscale) {
        this.downscale = downscale;
    }

    public ImageViewLoader(ImageView imageView, Activity activity, int w, int h) {
        this(imageView, activity);

        targetWidth = w;
        targetHeight = h;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onLoaded(CacheKey key, byte[] data) {
        Bitmap bitmap = null;
        // With a target size and downscale set, an image smaller than the target in both
        // dimensions is decoded at its size × density. For example, 100 × 80 at density 2 gives
        // 200 × 160. Every other targeted case uses the unscaled decode at the target size, and
        // the untargeted case decodes scaled by cache key.
        if (targetWidth != null && targetHeight != null) {
            if (downscale) {
                BitmapFactory.Options options = ImageLoader2.decodeBounds(data);
                if (options.outHeight < targetHeight && options.outWidth < targetWidth) {
                    float density = Resources.getSystem().getDisplayMetrics().density;
                    int w = (int) (options.outWidth * density), h = (int) (options.outHeight * density);
                    bitmap = ImageLoader2.decodeBitmap(data, w, h);
                } else
                    bitmap = ImageLoader2.decodeBitmapUnscaled(data, targetWidth, targetHeight);
            } else
                bitmap = ImageLoader2.decodeBitmapUnscaled(data, targetWidth, targetHeight);
        } else
            bitmap = ImageLoader2.decodeScaled(key, data);
        showBitmap(bitmap);
    }

    @Override
    public void onFailure(CacheKey key, String error) {
        // A null bitmap still hides the progress bar but leaves the image view unchanged.
        showBitmap((Bitmap) null);
    }

    public void showBitmap(final Bitmap bitmap) {
        // Views may only be changed on the UI thread, and the load callbacks are not assumed to
        // arrive there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (imageRef != null && bitmap != null) {
                    ImageView ivTmp = imageRef.get();
                    if (ivTmp != null) {
                        ivTmp.setVisibility(View.VISIBLE);
                        ivTmp.setImageBitmap(bitmap);
                    }
                }
            }
        });

    }
}

/*
 * Shows four loading images in turn in an ImageSwitcher, one every 1700 ms, by reposting itself on
 * a Handler until stop removes it.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.os.Handler;
import android.widget.ImageSwitcher;

import com.ralrerix.android.resources.DrawableIds;

class LoadingImageCycler implements Runnable {
    private static final int[] STATE_IMAGES = new int[]{DrawableIds.loading_image_1, DrawableIds.loading_image_2, DrawableIds.loading_image_3, DrawableIds.loading_image_4};
    private Handler handler = new Handler();
    private ImageSwitcher imageSwitcher;
    /**
     * Not reset by start, so a restart continues the sequence where it left off.
     */
    private int imageIndex = 0;

    public void start(ImageSwitcher imageView) {
        // Stopping first keeps a second start from running two repost chains at once.
        stop();
        if (imageView!=null) {
            this.imageSwitcher = imageView;
            handler.post(this);
        }
    }

    @Override
    public void run() {
        // The modulo wraps the counter; e.g. index 5 gives 5 % 4 = 1, the second image.
        imageSwitcher.setImageResource(STATE_IMAGES[(imageIndex++)%STATE_IMAGES.length]);
        handler.postDelayed(this, 1700);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}

/*
 * Turns image bytes from a loader into a bitmap decoded at the profile image diameter dimension
 * and hands it to the listener on the UI thread. A null decode or a loader failure posts a
 * ProfileImageNotifier instead, which reports the stored initials.
 */
package com.ralrerix.android.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.DimenRes;

final class ProfileImageCallback implements ImageLoader.ImageLoadListener {
    final SessionUtils.ProfileImageListener listener;
    final String initials;

    ProfileImageCallback(SessionUtils.ProfileImageListener listener, String initials) {
        this.listener = listener;
        this.initials = initials;
    }

    @Override
    public void onLoaded(CacheKey key, byte[] buffer) {
        // Without a listener a successful load does nothing, while onFailure still posts a
        // notifier that checks for one itself.
        if (listener != null) {
            Context appContext = MstrApplication.getInstance().getAppContext();
            int reqSize = appContext.getResources().getDimensionPixelSize(DimenRes.dossier_user_profile_image_diameter);
            final Bitmap image = ImageLoader2.decodeBitmapUnscaled(buffer, reqSize, reqSize);

            // A null bitmap takes the failure path with a null path, so the listener falls back to
            // the initials.
            if (image == null) {
                this.onFailure(key, null);
                return;
            }
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onImageReady(image);
                }
            });
        }
    }
    @Override
    public void onFailure(CacheKey key, String path) {
        UiThread.runOnUiThread(new ProfileImageNotifier(this));
    }
}

/*
 * Run on the UI thread to report a failed profile image load, passing the callback's initials when
 * a listener exists.
 */
package com.ralrerix.android.cache;

class ProfileImageNotifier implements Runnable {
    final ProfileImageCallback callback;

    ProfileImageNotifier(ProfileImageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.listener != null) {
            callback.listener.onImageFailed(callback.initials);
        }
    }
}
